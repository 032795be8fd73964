package com.valvavo.app.ui.home

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/**
 * Cleanup result for a DisposableEffect that stops and releases any current MediaPlayer, then
 * clears the player and playing-track states.
 */
class MusicPickerDisposeEffect(private val mediaPlayer: MutableState<MediaPlayer?>, private val playingTrackId: MutableState<String?>) :
    DisposableEffectResult {
    override fun dispose() {
        try {
            mediaPlayer.value?.stop()
            mediaPlayer.value?.release()
        } catch (_: Exception) {}
        // Because exceptions from stop or release are caught above, both states are reset even
        // when those calls fail.
        mediaPlayer.value = null
        playingTrackId.value = null
    }
}
