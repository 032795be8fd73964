/*
 * Stops and releases the current MediaPlayer, ignoring any exception from either call, then
 * invokes onDismiss.
 */
package com.valvavo.app.ui.home

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

internal class MusicPickerStopAndDismiss(private val onDismiss: () -> Unit, private val mediaPlayer: MutableState<MediaPlayer?>) :
    () -> Unit {
    override operator fun invoke() {
        try {
            mediaPlayer.value?.stop()
            mediaPlayer.value?.release()
        } catch (_: Exception) {}
        onDismiss()
    }
}
