/*
 * Builds the home list inside a LazyListScope from shared track, search, favorites and playback
 * state. With an empty search the first track becomes a NowPlayingHeader and the remaining tracks
 * become TrackItemContent rows; with a search, every track is a row.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.MusicCatalogService
import com.valvavo.app.data.remote.MusicTrack

internal class TrackListContent(
    val tracksList: MutableState<List<MusicTrack>>,
    val searchQuery: MutableState<String>,
    val onSelectTrack: (MusicTrack) -> Unit,
    val favoritesSet: MutableState<Set<String>>,
    val context: Context,
    val playingTrackId: MutableState<String?>,
    val mediaPlayer: MutableState<MediaPlayer?>,
) : Function1<LazyListScope, Unit> {
  override fun invoke(scope: LazyListScope) {
    val featured = tracksList.value.firstOrNull()
    // Without a search, the first track is shown as a header and left out of the list below.
    if (featured != null && searchQuery.value.isEmpty()) {
      scope.item {
        NowPlayingHeader(
            track = featured,
            onOpenTrack = onSelectTrack,
            onTogglePlay = {
              if (mediaPlayer.value?.isPlaying == true) {
                mediaPlayer.value?.stop()
                playingTrackId.value = null
              } else {
                onSelectTrack(featured)
              }
            },
            isFavorite = favoritesSet.value.contains(featured.id),
            onToggleFavorite = {
              val cur = favoritesSet.value
              favoritesSet.value =
                  if (cur.contains(featured.id)) cur - featured.id else cur + featured.id
              MusicCatalogService.toggleFavorite(context, featured)
            },
            isPlaying = playingTrackId.value == featured.id,
        )
      }
    }
    // For example, tracks A, B, C with an empty query give header A and rows B, C, while the query
    // "x" gives rows A, B, C.
    val rest =
        if (searchQuery.value.isEmpty() && featured != null) tracksList.value.drop(1)
        else tracksList.value
    val itemContent =
        TrackItemContent(rest, onSelectTrack, playingTrackId, favoritesSet, mediaPlayer, context)
    // Track ids serve as item keys, so Compose requires them to be unique within rest, and every
    // item gets null as its content type.
    scope.items(
        rest.size,
        key = { index -> rest[index].id },
        contentType = ContentTypeAt({ null }, rest),
    ) { index ->
      itemContent.invoke(this, index)
    }
  }
}
