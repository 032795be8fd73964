/*
 * Flips the shared mute flag and applies it to the current media player, if one is set, as zero or
 * full volume on both channels.
 */
package com.valvavo.app.ui.home

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class ToggleMuteAction(
    private val isMuted: MutableState<Boolean>,
    private val statusMediaPlayer: MutableState<MediaPlayer?>,
) : Function0<Unit> {
    override fun invoke() {
        isMuted.value = !isMuted.value
        // Any exception from setting the volume is swallowed, so the flag still changes even if
        // the player rejects the call.
        try {
            statusMediaPlayer.value?.setVolume(
                if (isMuted.value) {
                    0f
                } else {
                    1f
                },
                if (!isMuted.value) {
                    1f
                } else {
                    0f
                }
            )
        } catch (e: Exception) {
        }
    }
}
