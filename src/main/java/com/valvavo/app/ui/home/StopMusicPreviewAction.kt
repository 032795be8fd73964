/*
 * Stops and releases any music preview player, swallowing errors, then nulls the player state and
 * hides the create-music-status dialog, so the player cannot outlive the dialog.
 */
package com.valvavo.app.ui.home

import android.media.MediaPlayer

import androidx.compose.runtime.MutableState

class StopMusicPreviewAction(
    private val previewPlayer: MutableState<MediaPlayer?>,
    private val showCreateMusicStatusDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        try {
            previewPlayer.value?.stop()
            previewPlayer.value?.release()
        } catch (_: Exception) {}
        previewPlayer.value = null
        showCreateMusicStatusDialog.value = false
    }
}
