package com.valvavo.app.ui.home

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

internal class MusicPickerStopAndDismiss(private val onDismiss: () -> Unit, private val mediaPlayerDelegate: MutableState<MediaPlayer?>) :
    () -> Unit {
    /**
     * Stops playback before dismissing; a failing stop or release never keeps onDismiss from
     * running.
     */
    override operator fun invoke() {
        try {
            mediaPlayerDelegate.value?.stop()
            mediaPlayerDelegate.value?.release()
        } catch (_: Exception) {}
        onDismiss()
    }
}
