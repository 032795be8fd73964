/*
 * Builds the same release-then-select handler for a list item. Exceptions from stop or release are
 * ignored, so the reference is still nulled before onSelectTrack(track).
 */
package com.valvavo.app.ui.home

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.MusicTrack

fun stopPlayerAndSelectTrack(
    onSelectTrack: (MusicTrack) -> Unit,
    track: MusicTrack,
    mediaPlayer: MutableState<MediaPlayer?>
): () -> Unit = {
    try {
        mediaPlayer.value?.stop()
        mediaPlayer.value?.release()
    } catch (_: Exception) {}
    mediaPlayer.value = null
    onSelectTrack(track)
}
