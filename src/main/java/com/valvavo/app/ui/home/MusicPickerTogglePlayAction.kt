/*
 * Binds one track, a context and the shared playing-id and player states into a no-argument click
 * handler that delegates to togglePlayTrack.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.MusicTrack

internal class MusicPickerTogglePlayAction(
    private val track: MusicTrack,
    private val context: Context,
    private val playingTrackId: MutableState<String?>,
    private val mediaPlayer: MutableState<MediaPlayer?>,
) : () -> Unit {
    override fun invoke() {
        togglePlayTrack(context, playingTrackId, mediaPlayer, track)
    }
}
