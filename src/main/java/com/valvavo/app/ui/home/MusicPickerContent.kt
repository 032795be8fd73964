/*
 * Lays out the body of the music picker and the highlighted card for one track, and computes a
 * cover gradient that depends only on a seed. All picker state lives in MutableState values
 * supplied by the caller, so these composables only read those values or pass them on to helper
 * callbacks. The close and local-file buttons go through helpers that receive the shared
 * MediaPlayer state, while the search field and the category row pass helpers the loading flag and
 * the track list to fill. Below the filters, exactly one of three things shows: a spinner while
 * loading, an empty-result message, or the track list.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AudioFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PauseCircle
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.valvavo.app.data.remote.MusicTrack
import kotlinx.coroutines.CoroutineScope

/**
 * Corpo do seletor de músicas: fechar, arquivo do aparelho, busca no catálogo, categorias de rádio
 * e a lista de faixas (a primeira em destaque quando não há busca).
 */
@Composable
internal fun MusicPickerContent(
    onPickLocalFile: () -> Unit,
    onDismiss: () -> Unit,
    mediaPlayer: MutableState<MediaPlayer?>,
    searchQuery: MutableState<String>,
    scope: CoroutineScope,
    isLoading: MutableState<Boolean>,
    tracksList: MutableState<List<MusicTrack>>,
    categories: List<String>,
    selectedCategory: MutableState<String>,
    context: Context,
    onSelectTrack: (MusicTrack) -> Unit,
    favoritesSet: MutableState<Set<String>>,
    playingTrackId: MutableState<String?>
) {
    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // MusicPickerStopAndDismiss receives the shared player state along with onDismiss, so
            // closing can reach the player that is currently playing.
            IconButton(onClick = MusicPickerStopAndDismiss(onDismiss, mediaPlayer)) {
                Icon(Icons.Default.Close, contentDescription = "Fechar", tint = Color.White)
            }
            Text("Escolher música", color = Color.White, fontWeight = FontWeight.Bold, fontSize = 18.sp, modifier = Modifier.weight(1f))
            // stopPlayerAndPickLocal also receives the player state, and it takes the place of
            // calling onPickLocalFile directly.
            IconButton(onClick = stopPlayerAndPickLocal(mediaPlayer, onPickLocalFile)) {
                Icon(Icons.Default.AudioFile, contentDescription = "Música do aparelho", tint = AccentCyan)
            }
        }
        // Typing goes through MusicPickerSearchQueryChange. The keyboard's Search action runs
        // MusicPickerSearchAction with the query, the loading flag and the track list it fills.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = MusicPickerSearchQueryChange(searchQuery),
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Buscar música ou artista", color = Color.White.copy(alpha = 0.5f)) },
            singleLine = true,
            trailingIcon = { MusicPickerClearSearchButton(searchQuery)() },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = MusicPickerSearchAction(scope, searchQuery, isLoading, tracksList)),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = AccentSapphire,
                unfocusedBorderColor = Color.White.copy(alpha = 0.2f),
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White
            )
        )
        Spacer(modifier = Modifier.height(12.dp))
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The category chips receive the search query and the loading and list states too, so
            // choosing a category can replace the current results.
            CategoryListContent(categories, selectedCategory, searchQuery, scope, context, isLoading, tracksList)
        }
        Spacer(modifier = Modifier.height(12.dp))
        // Order matters: loading is checked first, so a list that is empty while a request runs
        // shows the spinner, not "Nenhuma música encontrada".
        when {
            isLoading.value -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = AccentCyan)
            }
            tracksList.value.isEmpty() -> Text("Nenhuma música encontrada", color = Color.White.copy(alpha = 0.6f))
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The track list receives the playing id and the player state, so a row can start
                // or stop preview playback.
                TrackListContent(tracksList, searchQuery, onSelectTrack, favoritesSet, context, playingTrackId, mediaPlayer).invoke(this)
            }
        }
    }
}

/** A faixa em destaque no topo da lista: capa, título, artista, tocar/pausar e favorito. */
@Composable
internal fun NowPlayingHeader(
    track: MusicTrack,
    onOpenTrack: (MusicTrack) -> Unit,
    onTogglePlay: () -> Unit,
    isFavorite: Boolean,
    onToggleFavorite: () -> Unit,
    isPlaying: Boolean
) {
    // The whole card opens the track. The play and favourite buttons inside it handle their own
    // taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Brush.horizontalGradient(listOf(AccentSapphire, AccentViolet)))
            .clickable { onOpenTrack(track) }
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The cover is decorative, with a null content description, and is cropped to fill a 64 dp
        // square with rounded corners.
        AsyncImage(
            model = track.albumArtUrl,
            contentDescription = null,
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)),
            contentScale = ContentScale.Crop
        )
        // weight(1f) lets the title and artist take the width left after the cover and buttons,
        // and maxLines 1 keeps each of them to a single line.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(track.title, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(track.artist, color = Color.White.copy(alpha = 0.8f), fontSize = 13.sp, maxLines = 1)
        }
        // The icon and its content description both follow isPlaying: a pause icon with "Pausar"
        // while playing, and a play icon with "Tocar" otherwise.
        IconButton(onClick = onTogglePlay) {
            Icon(
                if (isPlaying) Icons.Default.PauseCircle else Icons.Default.PlayCircle,
                contentDescription = if (isPlaying) "Pausar" else "Tocar",
                tint = Color.White
            )
        }
        IconButton(onClick = onToggleFavorite) { FavoriteStarIcon(isFavorite) }
    }
}

/** Gradiente da capa de uma faixa, fixo para a mesma semente. */
internal fun trackGradientFromSeed(seedHash: Int): Brush {
    // The gradient is picked from a cycle of four colours, and the seed alone decides which two
    // are used.
    val colors = listOf(AccentSapphire, AccentViolet, AccentCyan, CardSurfaceHover)
    // floorMod keeps the index in 0..3 even for a negative hash. For seedHash -5 it gives 3, where
    // -5 % 4 would give -1. For seedHash 6 it gives 2.
    val first = Math.floorMod(seedHash, colors.size)
    // The second colour is the next one in the cycle and wraps around. Index 3 pairs
    // CardSurfaceHover with AccentSapphire, and index 2 pairs AccentCyan with CardSurfaceHover.
    return Brush.linearGradient(listOf(colors[first], colors[(first + 1) % colors.size]))
}
