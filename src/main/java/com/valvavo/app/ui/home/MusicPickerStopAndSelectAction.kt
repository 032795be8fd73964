/*
 * Stops and releases any preview player, then hands the track to the selection callback, so
 * preview audio ends once a track is picked.
 */
package com.valvavo.app.ui.home

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.MusicTrack

internal class MusicPickerStopAndSelectAction(
    private val onSelectTrack: (MusicTrack) -> Unit,
    private val track: MusicTrack,
    private val mediaPlayer: MutableState<MediaPlayer?>,
) : () -> Unit {
    override fun invoke() {
        try {
            mediaPlayer.value?.apply {
                stop()
                release()
            }
        } catch (_: Exception) {
            // Playback errors must not block the selection
        }
        // Runs whether or not stopping the player threw.
        onSelectTrack(track)
    }
}
