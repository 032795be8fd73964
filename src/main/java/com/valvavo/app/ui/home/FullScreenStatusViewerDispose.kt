package com.valvavo.app.ui.home

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

/** [DisposableEffectResult] que para e libera o player de áudio do status e limpa o estado de reprodução. */
internal class FullScreenStatusViewerDispose(
    private val statusMediaPlayer: MutableState<MediaPlayer?>,
    private val isAudioPlaying: MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition; afterwards no player is held and the state reads as
     * not playing.
     */
    override fun dispose() {
        try {
            try { statusMediaPlayer.value?.stop() } finally { statusMediaPlayer.value?.release() }
        } catch (_: Exception) { }
        statusMediaPlayer.value = null
        isAudioPlaying.value = false
    }
}
