/*
 * Shows a full-screen dialog for choosing a music track. The picker's state lives in remembered
 * MutableState holders, and MusicPickerContent gets those same holders, so both read and write one
 * copy. Track lists come from MusicCatalogService, either by category through loadCategoryTracks
 * or by a debounced search. Both paths cancel the remembered scope's children before writing, so
 * an older category load cannot overwrite newer results. Previews play through togglePlayTrack,
 * which releases any earlier MediaPlayer before it builds a new one; the dialog stops the player
 * on dismiss and releases it when it leaves composition.
 */
package com.valvavo.app.ui.home

import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valvavo.app.data.remote.MusicCatalogService
import com.valvavo.app.data.remote.MusicTrack
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * BgDarkNavy is used only as this dialog's background, while the internal colors are visible to
 * the rest of the module.
 */
private val BgDarkNavy = Color(0xFF090D1A)
internal val CardSurface = Color(0xFF13192B)
internal val CardSurfaceHover = Color(0xFF1C2540)
internal val AccentSapphire = Color(0xFF2563EB)
internal val AccentViolet = Color(0xFF7C3AED)
internal val AccentCyan = Color(0xFF38BDF8)
internal val GoldStar = Color(0xFFFFC107)

@Composable
fun MusicPickerDialog(
    onDismiss: () -> Unit,
    onSelectTrack: (MusicTrack) -> Unit,
    onPickLocalFile: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Each state is kept both as a holder, to pass down, and as a delegated var, so this function
    // can use plain assignments.
    val searchQueryState = remember { mutableStateOf("") }
    var searchQuery by searchQueryState
    // The initial category must match an entry in categories and a branch in loadCategoryTracks
    // exactly, or it is sent as raw search text.
    val selectedCategoryState = remember { mutableStateOf("🔥 Em Alta") }
    var selectedCategory by selectedCategoryState
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    val tracksListState = remember { mutableStateOf<List<MusicTrack>>(emptyList()) }
    var tracksList by tracksListState
    val playingTrackIdState = remember { mutableStateOf<String?>(null) }
    var playingTrackId by playingTrackIdState
    val mediaPlayerState = remember { mutableStateOf<MediaPlayer?>(null) }
    var mediaPlayer by mediaPlayerState
    val favoritesSetState = remember { mutableStateOf<Set<String>>(emptySet()) }
    var favoritesSet by favoritesSetState

    // Load favorites on launch
    LaunchedEffect(Unit) {
        // Only ids are kept, so favorite checks compare track ids, not whole track objects.
        favoritesSet = MusicCatalogService.getFavoriteTracks(context).map { it.id }.toSet()
    }

    // Load default category tracks
    LaunchedEffect(Unit) {
        // The load runs in scope rather than in this effect, so a later call to cancelChildren can
        // cancel it.
        loadCategoryTracks(scope, context, { isLoading = it }, { tracksList = it }, "🔥 Em Alta")
    }

    // Debounced search effect
    LaunchedEffect(searchQuery) {
        // The effect restarts on every change to searchQuery, which cancels the previous run while
        // it waits in delay.
        val q = searchQuery.trim()
        if (q.isEmpty()) {
            // A query of only spaces trims to empty but is not empty, so the current list is kept.
            // Favorites are not reloaded here. On first composition this loads the default
            // category a second time, and whichever call runs later cancels the other's load.
            if (searchQuery.isEmpty() && selectedCategory != "⭐ Favoritas") {
                loadCategoryTracks(scope, context, { isLoading = it }, { tracksList = it }, selectedCategory)
            }
            return@LaunchedEffect
        }
        // Only a query left unchanged for 400 ms gets past this delay and is searched.
        delay(400) // 400ms debouncer
        // A category load still running would overwrite the search results
        scope.coroutineContext.cancelChildren()
        isLoading = true
        try {
            // The search runs in the effect's own coroutine, so cancelChildren does not stop it. A
            // newer query does stop it by restarting the effect.
            tracksList = MusicCatalogService.searchMusic(q, 30)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a superseded search does not clear the list.
            throw e
        } catch (_: Exception) {
            tracksList = emptyList()
        } finally {
            isLoading = false
        }
    }

    // Resources lifecycle clean
    DisposableEffect(Unit) {
        // Runs when the dialog leaves composition, so no preview keeps playing afterwards.
        onDispose {
            try {
                mediaPlayer?.stop()
                mediaPlayer?.release()
            } catch (_: Exception) {}
            mediaPlayer = null
            playingTrackId = null
        }
    }

    val categories = listOf(
        "🔥 Em Alta", "⭐ Favoritas", "🇧🇷 Sertanejo", "⚡ Trap & Rap",
        "🕺 Funk", "✨ Pop", "🎸 Rock", "🙏 Gospel", "🌴 Forró", "🎷 MPB"
    )

    // The lambda reads mediaPlayer through the delegated state, so it sees the current player even
    // though it is remembered once per onDismiss.
    val onDismissAndStop: () -> Unit = remember(onDismiss) {
        {
            try {
                mediaPlayer?.stop()
                mediaPlayer?.release()
            } catch (_: Exception) {}
            onDismiss()
        }
    }

    Dialog(
        onDismissRequest = onDismissAndStop,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = BgDarkNavy
        ) {
            // State holders are passed rather than values, so changes made in the content reach
            // the effects above.
            MusicPickerContent(
                onPickLocalFile = onPickLocalFile,
                onDismiss = onDismiss,
                mediaPlayer = mediaPlayerState,
                searchQuery = searchQueryState,
                scope = scope,
                isLoading = isLoadingState,
                tracksList = tracksListState,
                categories = categories,
                selectedCategory = selectedCategoryState,
                context = context,
                onSelectTrack = onSelectTrack,
                favoritesSet = favoritesSetState,
                playingTrackId = playingTrackIdState
            )
        }
    }
}

// FUNÇÕES HELPERS

internal fun loadCategoryTracks(
    scope: kotlinx.coroutines.CoroutineScope,
    context: android.content.Context,
    setLoading: (Boolean) -> Unit,
    setTracks: (List<MusicTrack>) -> Unit,
    category: String
) {
    // Only the latest load may set the list: an earlier, slower one is cancelled
    scope.coroutineContext.cancelChildren()
    // The loading flag is set inside the new coroutine, so a load that is cancelled before it
    // starts never changes it.
    scope.launch {
        setLoading(true)
        try {
            if (category == "⭐ Favoritas") {
                setTracks(MusicCatalogService.getFavoriteTracks(context))
            } else {
                // For example, "🎸 Rock" sends the query "Rock Nacional". Any category without a
                // branch is sent to the search unchanged.
                val query = when (category) {
                    "🔥 Em Alta" -> "Top Brasil 2026"
                    "🇧🇷 Sertanejo" -> "Sertanejo 2026"
                    "⚡ Trap & Rap" -> "Trap Brasil Matue"
                    "🕺 Funk" -> "Funk Brasil Hits"
                    "✨ Pop" -> "Pop Hits Brasil"
                    "🎸 Rock" -> "Rock Nacional"
                    "🙏 Gospel" -> "Gospel Louvor"
                    "🌴 Forró" -> "Forró Wesley Safadão"
                    "🎷 MPB" -> "MPB Acústico"
                    else -> category
                }
                setTracks(MusicCatalogService.searchMusic(query, 30))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any failure other than cancellation shows an empty list instead of the previous
            // results.
            setTracks(emptyList())
        } finally {
            setLoading(false)
        }
    }
}

/**
 * Tapping the track that is already playing stops it. Tapping any other track replaces the current
 * player with a new one for that track's previewUrl.
 */
internal fun togglePlayTrack(
    context: android.content.Context,
    playingTrackId: MutableState<String?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    track: MusicTrack
) {
    if (playingTrackId.value == track.id) {
        // Stop
        try {
            mediaPlayer.value?.stop()
            mediaPlayer.value?.release()
        } catch (_: Exception) {}
        mediaPlayer.value = null
        playingTrackId.value = null
    } else {
        // Release older instances
        try {
            mediaPlayer.value?.stop()
            mediaPlayer.value?.release()
        } catch (_: Exception) {}
        
        // The id stays null until onPrepared runs, so a track that is still buffering is not shown
        // as playing.
        mediaPlayer.value = null
        playingTrackId.value = null

        // Prepare new instance
        try {
            val mp = MediaPlayer().apply {
                setDataSource(track.previewUrl)
                setOnPreparedListener { player ->
                    player.start()
                    playingTrackId.value = track.id
                }
                setOnCompletionListener {
                    // On completion only the id is cleared. The finished player stays in
                    // mediaPlayer until the next toggle or dispose.
                    playingTrackId.value = null
                }
                setOnErrorListener { _, _, _ ->
                    playingTrackId.value = null
                    Toast.makeText(context, "Erro ao reproduzir prévia", Toast.LENGTH_SHORT).show()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    true
                }
                // Preparation runs asynchronously, so the main thread is not blocked while the
                // stream loads.
                prepareAsync()
            }
            mediaPlayer.value = mp
        } catch (_: Exception) {
            // If setDataSource or the setup throws, mediaPlayer stays null and only a toast is
            // shown.
            Toast.makeText(context, "Falha na prévia de áudio", Toast.LENGTH_SHORT).show()
        }
    }
}
