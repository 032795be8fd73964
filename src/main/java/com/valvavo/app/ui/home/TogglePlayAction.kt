/*
 * Wraps togglePlayTrack in a no-argument lambda, so the featured track's play button receives an
 * onClick with the context, states and track already bound.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.MusicTrack

fun togglePlayAction(
    featuredTrack: MusicTrack,
    context: Context,
    playingTrackId: MutableState<String?>,
    mediaPlayer: MutableState<MediaPlayer?>
): () -> Unit = {
    togglePlayTrack(context, playingTrackId, mediaPlayer, featuredTrack)
}
