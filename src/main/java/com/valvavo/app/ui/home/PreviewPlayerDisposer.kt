/*
 * Cleanup for a DisposableEffect: on disposal it stops and releases any preview player, swallowing
 * errors, then sets the shared player to null.
 */
package com.valvavo.app.ui.home

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PreviewPlayerDisposer(
    private val previewPlayer: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        try {
            previewPlayer.value?.stop()
            previewPlayer.value?.release()
        } catch (_: Exception) {}
        previewPlayer.value = null
    }
}
