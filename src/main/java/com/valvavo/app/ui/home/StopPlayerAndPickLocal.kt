/*
 * Returns a click handler that stops and releases the current MediaPlayer, clears the shared
 * reference, then opens the local file picker.
 */
package com.valvavo.app.ui.home

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

fun stopPlayerAndPickLocal(
    mediaPlayer: MutableState<MediaPlayer?>,
    onPickLocalFile: () -> Unit
): () -> Unit = {
    try {
        mediaPlayer.value?.stop()
        mediaPlayer.value?.release()
    } catch (_: Exception) {}
    mediaPlayer.value = null
    onPickLocalFile()
}
