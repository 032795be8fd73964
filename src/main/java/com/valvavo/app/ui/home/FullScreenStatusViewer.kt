/*
 * Shows a list of Flash statuses full screen inside a dialog, one pager page per status. The
 * current status drives three effects. The first resets the page, reports the view and starts
 * audio. The second is a 50 ms ticker that fills the progress bar over the page duration, then
 * advances to the next page or closes. The third pauses both the ticker and the audio while the
 * user holds the screen or the delete dialog or viewers sheet is open. StatusPageContent draws
 * each page by content type, and the header, caption, reactions and viewer list sit on top.
 */
package com.valvavo.app.ui.home

import android.graphics.Bitmap
import android.media.MediaPlayer
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.StatusDto
import com.valvavo.app.ui.common.UserAvatarView
import com.valvavo.app.util.MediaFileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The fixed quick-reaction row offered on other people's statuses, in display order.
 */
private val reactionEmojis = listOf("❤️", "😂", "😮", "😢", "👏", "🔥")

/** The card of a music Flash (musicToJson's fields); empty when its content is not that JSON. */
private fun musicOf(status: StatusDto): Map<String, String> = try {
    // A null result from fromJson becomes an empty map through orEmpty, and a parse failure is
    // caught and also yields an empty map, so missing keys read as blank.
    com.google.gson.Gson().fromJson<Map<String, String>>(status.content, object : com.google.gson.reflect.TypeToken<Map<String, String>>() {}.type).orEmpty()
} catch (e: Exception) { emptyMap() }

/** What an audio Flash plays: its content, or the track inside a music Flash. */
private fun statusAudio(status: StatusDto): String =
    if (status.contentType == "music") musicOf(status)["audioBase64"].orEmpty() else status.content

/**
 * A null colour parses the same default as the fallback, so an unparsable value and a missing one
 * look alike.
 */
private fun parseStatusColor(hex: String?): Color =
    try { Color(android.graphics.Color.parseColor(hex ?: "#075E54")) } catch (e: Exception) { Color(0xFF075E54) }

/**
 * Full-screen Flash viewer: one page per status with segmented progress, tap left/right to move,
 * hold to pause, double tap to zoom an image. My own statuses show their views and reactions and
 * can be deleted; others' can be reacted to. Each status seen is reported through onViewStatus.
 */
@Composable
internal fun FullScreenStatusViewer(
    statuses: List<StatusDto>,
    initialIndex: Int,
    myUserId: String?,
    onDismiss: () -> Unit,
    onDeleteStatus: (String) -> Unit,
    onReactToStatus: ((String, String, String) -> Unit)?,
    onViewStatus: (StatusDto) -> Unit
) {
    // Returns before any state is remembered, so an empty list shows nothing, and the coerceIn
    // bounds below never get statuses.size - 1 = -1.
    if (statuses.isEmpty()) return
    val context = LocalContext.current
    val prefs = ValvaVoApp.instance.preferencesManager
    val coroutineScope = rememberCoroutineScope()
    // initialIndex is clamped to the list: with three statuses, 7 opens page 2 and -1 opens page
    // 0.
    val pagerState = rememberPagerState(initialPage = initialIndex.coerceIn(0, statuses.size - 1)) { statuses.size }
    val isPaused = remember { mutableStateOf(false) }
    val imageScale = remember { mutableFloatStateOf(1f) }
    val imageOffset = remember { mutableStateOf(androidx.compose.ui.geometry.Offset.Zero) }
    val statusMediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val isAudioPlaying = remember { mutableStateOf(false) }
    val isMuted = remember { mutableStateOf(false) }
    val reactionSentEmoji = remember { mutableStateOf<String?>(null) }
    val showViewersSheet = remember { mutableStateOf(false) }
    val showDeleteConfirmDialog = remember { mutableStateOf(false) }
    val progress = remember { mutableFloatStateOf(0f) }
    // Default page length in milliseconds. Audio and video can raise it, and each page change
    // resets it.
    val pageDurationMs = remember { mutableIntStateOf(5000) }

    // Clamped again because the list can shrink while the pager's current page still points past
    // its end.
    val currentIndex = pagerState.currentPage.coerceIn(0, statuses.size - 1)
    val currentStatus = statuses[currentIndex]
    // Decides the header name, the delete button, the viewers row and whether the view is
    // reported.
    val isMine = currentStatus.userId == myUserId

    // The result of FullScreenStatusViewerDispose is disposed when the viewer leaves composition;
    // the same helper is disposed by hand at each page change below.
    DisposableEffect(Unit) { FullScreenStatusViewerDispose(statusMediaPlayer, isAudioPlaying) }

    // A new page starts from zero, with zoom reset; an audio Flash plays while its page is shown.
    LaunchedEffect(currentStatus.id) {
        // Runs again for every new status id. Progress, duration and zoom are reset first, so the
        // ticker starts from zero.
        progress.floatValue = 0f
        pageDurationMs.intValue = 5000
        imageScale.floatValue = 1f
        imageOffset.value = androidx.compose.ui.geometry.Offset.Zero
        // Stops any player left by the previous page before a new one may be created.
        FullScreenStatusViewerDispose(statusMediaPlayer, isAudioPlaying).dispose()
        // Only other people's statuses are reported as viewed.
        if (!isMine) onViewStatus(currentStatus)
        if (currentStatus.contentType == "audio" || currentStatus.contentType == "music") {
            val audio = statusAudio(currentStatus)
            // An "http" source is streamed directly; base64 content is saved to a file on the IO
            // dispatcher. If saving returns null, the effect ends without audio and the page keeps
            // 5000 ms.
            val source = withContext(Dispatchers.IO) {
                if (audio.startsWith("http")) audio
                else MediaFileManager.saveBase64ToLocalFile(context, audio, "status_aud_${currentStatus.id}.m4a")?.absolutePath
            } ?: return@LaunchedEffect
            try {
                // The inner catch releases a half-prepared player before rethrowing, and the outer
                // catch then clears the state, so a failed player is never kept.
                statusMediaPlayer.value = MediaPlayer().apply {
                    try {
                        setDataSource(source)
                        prepare()
                        // Applies the mute toggle as it stands when playback starts.
                        val volume = if (isMuted.value) 0f else 1f
                        setVolume(volume, volume)
                        start()
                    } catch (e: Exception) {
                        release()
                        throw e
                    }
                }
                isAudioPlaying.value = true
                // The page length follows the track but never drops below 5 s: a 3200 ms clip
                // gives 5000, and a 12000 ms track gives 12000.
                pageDurationMs.intValue = statusMediaPlayer.value?.duration?.coerceAtLeast(5000) ?: 5000
            } catch (e: Exception) {
                statusMediaPlayer.value = null
            }
        }
    }
    // Holding, a dialog or the viewers sheet pause both the progress and the audio.
    val halted = isPaused.value || showDeleteConfirmDialog.value || showViewersSheet.value
    // Pauses the player when halted becomes true. When it becomes false, the player restarts only
    // if playback had begun, so a page without working audio stays silent. Player state errors are
    // ignored.
    LaunchedEffect(halted) {
        try {
            if (halted) statusMediaPlayer.value?.pause() else if (isAudioPlaying.value) statusMediaPlayer.value?.start()
        } catch (e: Exception) { }
    }
    // Restarts whenever the page, the pause state or the duration changes, continuing from the
    // current progress. Each 50 ms step adds 50 / duration: with 5000 ms that is 0.01, so about
    // 100 ticks fill the bar.
    LaunchedEffect(currentStatus.id, halted, pageDurationMs.intValue) {
        if (halted) return@LaunchedEffect
        while (progress.floatValue < 1f) {
            delay(50)
            progress.floatValue = (progress.floatValue + 50f / pageDurationMs.intValue).coerceAtMost(1f)
        }
        // On the last page, the viewer closes instead of advancing.
        if (pagerState.currentPage < statuses.size - 1) scrollToNextPage(pagerState) else onDismiss()
    }
    // Restarts whenever the sent emoji changes, cancelling the previous run of
    // clearReactionAfterDelay.
    LaunchedEffect(reactionSentEmoji.value) { clearReactionAfterDelay(reactionSentEmoji) }

    // usePlatformDefaultWidth = false lets the dialog use the full screen width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                val pageStatus = statuses[page]
                // The pointerInput keys include the current page, so the tap handler is rebuilt
                // when the page changes and its is-current flag stays correct.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .pointerInput(page, pagerState.currentPage, statuses.size) {
                            detectStatusTaps(
                                page == pagerState.currentPage, pageStatus, imageScale, imageOffset, isPaused,
                                pagerState, coroutineScope, statuses, onDismiss
                            )
                        },
                    contentAlignment = Alignment.Center
                ) {
                    // The zoom values are shared by all pages but only affect image pages; they
                    // are reset on each page change.
                    StatusPageContent(pageStatus, page == pagerState.currentPage, imageScale.floatValue, imageOffset.value, pageDurationMs)
                }
            }

            Column(modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(top = 8.dp)) {
                // One segment per status: done, current (animated) or to come.
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Example: with four statuses and index 2 current, segments 0 and 1 are full,
                    // segment 2 shows the live progress and segment 3 is empty.
                    statuses.indices.forEach { i ->
                        val segProgress = when {
                            i < currentIndex -> 1f
                            i == currentIndex -> progress.floatValue
                            else -> 0f
                        }
                        LinearProgressIndicator(
                            progress = SegmentProgressProvider(segProgress),
                            modifier = Modifier.weight(1f).height(3.dp),
                            color = Color.White,
                            trackColor = Color.White.copy(alpha = 0.3f)
                        )
                    }
                }
                Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // My own status shows a fixed label. For others, the else branch covers the
                    // whole Elvis chain: nickname, then display name, then username.
                    val name = if (isMine) "Meu Flash" else prefs.getContactCustomName(currentStatus.userId)
                        ?: currentStatus.displayName.ifBlank { currentStatus.username }
                    UserAvatarView(avatarUrl = currentStatus.avatarUrl, displayName = name, size = 40.dp, fontSize = 16.sp)
                    Spacer(modifier = Modifier.width(10.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(name, color = Color.White, fontWeight = FontWeight.Bold)
                        Text(formatRelativeTime(currentStatus.createdAt), color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
                    }
                    if (currentStatus.contentType == "audio" || currentStatus.contentType == "music") {
                        // The mute toggle appears only on audio and music pages.
                        IconButton(onClick = ToggleMuteAction(isMuted, statusMediaPlayer)) { MuteIconContent(isMuted)() }
                    }
                    if (isMine) {
                        // Pauses before confirming, so the ticker cannot move to another page
                        // while the dialog is open.
                        IconButton(onClick = PauseAndConfirmDelete(isPaused, showDeleteConfirmDialog)) {
                            Icon(Icons.Default.Delete, contentDescription = "Excluir", tint = Color.White)
                        }
                    }
                    IconButton(onClick = onDismiss) {
                        Icon(Icons.Default.Close, contentDescription = "Fechar", tint = Color.White)
                    }
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(bottom = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                val caption = currentStatus.caption
                // Text statuses already show their content, so captions are left out for them.
                if (!caption.isNullOrBlank() && currentStatus.contentType != "text") {
                    Text(
                        caption,
                        modifier = Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.4f)).padding(12.dp),
                        color = Color.White,
                        textAlign = TextAlign.Center
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                }
                if (isMine) {
                    // Null views or reactions are treated as empty lists.
                    val views = currentStatus.views.orEmpty()
                    val reactions = currentStatus.reactions.orEmpty()
                    Row(
                        modifier = Modifier.clickable { showViewersSheet.value = true },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        ViewerCountsRow(views, reactions)()
                        // Shows at most five distinct emojis, one bubble each, in the order they
                        // first appear.
                        reactions.distinctBy { it.emoji }.take(5).forEach { rx ->
                            Surface(shape = CircleShape, color = Color.White.copy(alpha = 0.15f)) { ReactionEmojiContent(rx)() }
                        }
                    }
                } else {
                    // The confirmation stays visible while an emoji is stored in the state.
                    if (reactionSentEmoji.value != null) {
                        Surface(shape = RoundedCornerShape(16.dp), color = Color.Black.copy(alpha = 0.6f)) {
                            ReactionSentLabel(reactionSentEmoji)
                        }
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        reactionEmojis.forEach { emoji ->
                            Text(
                                emoji,
                                modifier = Modifier
                                    .clickable { reactWithEmoji(emoji, onReactToStatus, currentStatus, reactionSentEmoji) }
                                    .padding(6.dp),
                                fontSize = 26.sp
                            )
                        }
                    }
                }
            }
        }

        // Confirming resumes the pause state and calls onDeleteStatus with the current status id.
        // Cancelling and dismissing both go through DismissDeleteConfirmAction.
        if (showDeleteConfirmDialog.value) {
            AlertDialog(
                onDismissRequest = DismissDeleteConfirmAction(showDeleteConfirmDialog, isPaused),
                title = { Text("Excluir Flash") },
                text = { Text("Este Flash será apagado para todos.") },
                confirmButton = {
                    val deleteAndResume: (String) -> Unit = { id -> isPaused.value = false; onDeleteStatus(id) }
                    ConfirmDeleteButton(deleteAndResume, currentStatus, showDeleteConfirmDialog)()
                },
                dismissButton = { TextButton(onClick = DismissDeleteConfirmAction(showDeleteConfirmDialog, isPaused)) { Text("Cancelar") } }
            )
        }
        if (showViewersSheet.value) {
            val views = currentStatus.views.orEmpty()
            val reactions = currentStatus.reactions.orEmpty()
            // The count merges viewers and reactors by user id. For example, views from A and B
            // plus reactions from B and C count 3.
            val allViewerIds = (views.map { it.userId } + reactions.map { it.userId }).distinct()
            ModalBottomSheet(onDismissRequest = CloseViewersSheet(showViewersSheet)) {
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Visualizado por ${allViewerIds.size}", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    IconButton(onClick = CloseViewersSheetFromList(showViewersSheet)) {
                        Icon(Icons.Default.Close, contentDescription = "Fechar")
                    }
                }
                // Reactions are keyed by user id for lookup in each row; associateBy keeps only
                // the last reaction from a user who has several.
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    content = FullScreenStatusViewerList(allViewerIds, views, reactions.associateBy { it.userId }, prefs)
                )
            }
        }
    }
}

/** The body of one page: text on its colour, the image, the video, or the voice/music card. */
@Composable
private fun StatusPageContent(
    pageStatus: StatusDto,
    isCurrentPage: Boolean,
    scale: Float,
    offset: androidx.compose.ui.geometry.Offset,
    pageDurationMs: androidx.compose.runtime.MutableIntState
) {
    val context = LocalContext.current
    // The type string alone picks the body; any unknown type falls through to the text layout.
    when (pageStatus.contentType) {
        "image" -> {
            // The bitmap is held per status id, so a new status starts blank, and nothing is drawn
            // until loadStatusBitmap sets it.
            val decodedBitmap = remember(pageStatus.id) { mutableStateOf<Bitmap?>(null) }
            LaunchedEffect(pageStatus.id) { loadStatusBitmap(context, pageStatus.content, decodedBitmap) }
            // The scale and offset are applied through graphicsLayer, so zooming does not change
            // the layout.
            decodedBitmap.value?.let { bmp ->
                Image(
                    bitmap = bmp.asImageBitmap(),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().graphicsLayer(
                        scaleX = scale, scaleY = scale, translationX = offset.x, translationY = offset.y
                    ),
                    contentScale = ContentScale.Fit
                )
            }
        }
        "video" -> {
            val videoUri = remember(pageStatus.id) { mutableStateOf<Uri?>(null) }
            LaunchedEffect(pageStatus.id) { loadStatusVideo(pageStatus.content, context, pageStatus, videoUri) }
            val uri = videoUri.value
            if (uri != null) {
                // The view's tag stores the last URI it was given, so recompositions with the same
                // URI do not reload it. Only the current page plays; other pages are paused.
                AndroidView(
                    factory = { ctx -> VideoView(ctx) },
                    modifier = Modifier.fillMaxSize(),
                    update = { view ->
                        if (view.tag != uri) {
                            view.tag = uri
                            view.setVideoURI(uri)
                            // Only the current page may change the shared duration, using the same
                            // 5 s floor as audio.
                            view.setOnPreparedListener { mp ->
                                if (isCurrentPage) pageDurationMs.intValue = mp.duration.coerceAtLeast(5000)
                            }
                        }
                        if (isCurrentPage) view.start() else view.pause()
                    }
                )
            }
        }
        "audio" -> Box(
            modifier = Modifier.fillMaxSize().background(parseStatusColor(pageStatus.backgroundColor)),
            contentAlignment = Alignment.Center
        ) {
            // A voice Flash shows only a microphone on its background colour; its sound comes from
            // the viewer's player.
            Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(96.dp), tint = Color.White)
        }
        "music" -> {
            val music = remember(pageStatus.id) { musicOf(pageStatus) }
            Column(
                modifier = Modifier.fillMaxSize().background(parseStatusColor(pageStatus.backgroundColor)).padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // A missing album art field passes null to AsyncImage, and a missing track or
                // artist field shows as empty text.
                AsyncImage(
                    model = music["albumArtUrl"],
                    contentDescription = null,
                    modifier = Modifier.size(200.dp).clip(RoundedCornerShape(16.dp)),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.height(16.dp))
                Text(music["trackName"].orEmpty(), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                Text(music["artistName"].orEmpty(), color = Color.White.copy(alpha = 0.8f), fontSize = 16.sp, textAlign = TextAlign.Center)
            }
        }
        else -> Box(
            modifier = Modifier.fillMaxSize().background(parseStatusColor(pageStatus.backgroundColor)).padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // Text statuses and any unknown types show their raw content.
            Text(pageStatus.content, color = Color.White, fontSize = 28.sp, textAlign = TextAlign.Center)
        }
    }
}
