/*
 * Draws one track row of a lazy list and wires its taps to playback and favorites state shared
 * with the caller. The row reads three MutableState holders: the playing track id, the set of
 * favorite ids and the current MediaPlayer. Any write to them, from here or elsewhere, recomposes
 * the row. Selecting a track is always handed to onSelectTrack, while stopping playback and
 * toggling a favorite happen in place. The favorite toggle first replaces the in-memory set and
 * then reports the track to MusicCatalogService.toggleFavorite.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.valvavo.app.data.remote.MusicCatalogService
import com.valvavo.app.data.remote.MusicTrack

class TrackItemContent(
    val items: List<MusicTrack>,
    val onSelectTrack: (MusicTrack) -> Unit,
    val playingTrackId: MutableState<String?>,
    val favoritesSet: MutableState<Set<String>>,
    val mediaPlayer: MutableState<MediaPlayer?>,
    val context: Context,
) {
  @Composable
  fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, since the lookup throws IndexOutOfBoundsException
    // otherwise.
    val track = items[index]
    // A row counts as playing only when the shared id equals this track's id, so a null id
    // highlights no row.
    val isPlaying = playingTrackId.value == track.id
    val isFav = favoritesSet.value.contains(track.id)
    val shape = RoundedCornerShape(14.dp)
    // The playing row gets the hover surface and a sapphire border at 60% alpha, and every other
    // row gets a white border at 5% alpha.
    val bg = if (isPlaying) CardSurfaceHover else CardSurface
    val border =
        BorderStroke(
            1.dp,
            if (isPlaying) {
              AccentSapphire.copy(alpha = 0.6f)
            } else {
              Color.White.copy(alpha = 0.05f)
            },
        )
    // Tapping anywhere on the row stops the current player, if there is one, before handing the
    // track to onSelectTrack, so a tap on the playing row goes through selection again instead of
    // pausing.
    Surface(
        modifier =
            Modifier.fillMaxWidth()
                .clickable(
                    onClick = {
                      mediaPlayer.value?.stop()
                      onSelectTrack(track)
                    }
                ),
        shape = shape,
        color = bg,
        border = border,
    ) {
      Row(
          modifier = Modifier.fillMaxWidth().padding(12.dp),
          verticalAlignment = Alignment.CenterVertically,
      ) {
        // The seed is the id's String hash, which is equal for equal ids, so a track's seed does
        // not change across recompositions.
        val gradient =
            trackGradientFromSeed(seedHash = track.id.hashCode())
        Box(
            modifier =
                Modifier.size(42.dp)
                    .background(brush = gradient, shape = RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) {
          Icon(Icons.Default.GraphicEq, contentDescription = null, tint = Color.White, modifier = Modifier.size(20.dp))
        }
        Column(modifier = Modifier.weight(1f).padding(start = 10.dp)) {
          // ifBlank catches both empty and whitespace-only titles and shows the fixed label
          // instead.
          Text(
              text = track.title.ifBlank { "Sonhos" },
              style = MaterialTheme.typography.titleMedium,
              color = Color.White,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
          )
          // Artist and duration are joined with a middle dot, so "Ana" and "3:45" give "Ana ·
          // 3:45", and an empty artist gives " · 3:45".
          Text(
              text = listOf(track.artist, track.durationFormatted).joinToString(" · "),
              style = MaterialTheme.typography.bodySmall,
              color = Color.LightGray,
              maxLines = 1,
              overflow = TextOverflow.Ellipsis,
          )
        }
        val transition = rememberInfiniteTransition(label = "play")
        val scale by
            transition.animateFloat(
                initialValue = 0.5f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(animation = tween(600)),
                label = "pulse",
            )
        // The pause icon shows for as long as the track plays.
        if (isPlaying) {
          // With no player, or a player that is not playing, the tap selects the track again; only
          // a running player is stopped, and clearing the playing id switches this row back to the
          // play icon.
          IconButton(
              onClick = {
                if (mediaPlayer.value == null) {
                  onSelectTrack(track)
                } else if (!mediaPlayer.value!!.isPlaying) {
                  onSelectTrack(track)
                } else {
                  mediaPlayer.value!!.stop()
                  playingTrackId.value = null
                }
              }
          ) {
            Icon(
                imageVector = Icons.Default.PauseCircle,
                contentDescription = "Pausar",
                tint = AccentSapphire,
            )
          }
        } else {
          // This runs the same three-way check as the pause button. It looks at the player rather
          // than at this row's id, so tapping play here while another track runs stops that track
          // instead of selecting this one.
          IconButton(
              onClick = {
                if (mediaPlayer.value == null) {
                  onSelectTrack(track)
                } else if (!mediaPlayer.value!!.isPlaying) {
                  onSelectTrack(track)
                } else {
                  mediaPlayer.value!!.stop()
                  playingTrackId.value = null
                }
              }
          ) {
            Icon(
                imageVector = Icons.Default.PlayCircle,
                contentDescription = "Tocar",
                tint = AccentSapphire,
            )
          }
        }
        // The new set is built from the value at click time and assigned whole, because only an
        // assignment to the state makes its readers recompose.
        IconButton(
            onClick = {
              val newSet =
                  if (favoritesSet.value.contains(track.id)) {
                    favoritesSet.value - track.id
                  } else {
                    favoritesSet.value + track.id
                  }
              favoritesSet.value = newSet
              MusicCatalogService.toggleFavorite(context, track)
            }
        ) {
          Icon(
              imageVector = Icons.Default.Favorite,
              contentDescription = if (isFav) "Tirar dos favoritos" else "Favoritar",
              tint = if (isFav) AccentSapphire else Color.LightGray,
          )
        }
      }
    }
  }
}
