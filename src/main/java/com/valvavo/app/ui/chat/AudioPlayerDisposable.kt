/*
 * Ends playback through the audio player helper when the owning Compose disposable effect is
 * disposed.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.DisposableEffectResult
import com.valvavo.app.media.AudioPlayerHelper

class AudioPlayerDisposable(
    private val audioPlayerHelper: AudioPlayerHelper
) : DisposableEffectResult {
    override fun dispose() {
        audioPlayerHelper.stop()
    }
}
