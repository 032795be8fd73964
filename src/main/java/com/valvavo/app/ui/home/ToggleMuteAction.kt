package com.valvavo.app.ui.home

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class ToggleMuteAction(
    private val isMutedDelegate: MutableState<Boolean>,
    private val statusMediaPlayerDelegate: MutableState<MediaPlayer?>,
) : Function0<Unit> {
    override fun invoke() {
        // The state is flipped first, so both volume branches below read the new mute value.
        isMutedDelegate.value = !isMutedDelegate.value
        // Any exception from the player is swallowed, and the mute state stays toggled even if the
        // volume call fails.
        try {
            // Left and right channels always get the same value: 0 when muted, 1 otherwise.
            statusMediaPlayerDelegate.value?.setVolume(
                if (isMutedDelegate.value) {
                    0f
                } else {
                    1f
                },
                if (!isMutedDelegate.value) {
                    1f
                } else {
                    0f
                }
            )
        } catch (e: Exception) {
        }
    }
}
