package com.valvavo.app.ui.home

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class MusicPickerDisposeEffect(private val mediaPlayerDelegate: MutableState<MediaPlayer?>, private val playingTrackIdDelegate: MutableState<String?>) :
    DisposableEffectResult {
    /**
     * Releases the player when the picker leaves composition; both states are cleared even if stop
     * or release throws.
     */
    override fun dispose() {
        try {
            mediaPlayerDelegate.value?.stop()
            mediaPlayerDelegate.value?.release()
        } catch (_: Exception) {}
        mediaPlayerDelegate.value = null
        playingTrackIdDelegate.value = null
    }
}
