/*
 * Builds a handler that stops and releases the shared MediaPlayer, sets it to null, then passes
 * the featured track to onSelectTrack. Exceptions from stop or release are swallowed.
 */
package com.valvavo.app.ui.home

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.MusicTrack

fun stopPlayerAndSelectFeatured(
    onSelectTrack: (MusicTrack) -> Unit,
    featuredTrack: MusicTrack,
    mediaPlayer: MutableState<MediaPlayer?>
): () -> Unit = {
    try {
        mediaPlayer.value?.stop()
        mediaPlayer.value?.release()
    } catch (_: Exception) {}
    mediaPlayer.value = null
    onSelectTrack(featuredTrack)
}
