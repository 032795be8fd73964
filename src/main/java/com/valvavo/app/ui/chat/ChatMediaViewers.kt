/*
 * Holds the three full-screen chat media dialogs. Each is driven by a MutableState that is
 * non-null while the dialog is open and is reset to null to close it. Each one returns early when
 * its state is null. Each keys its remembered state and its loading effect on the content or
 * message id, so opening a different item starts from scratch. Each shows a spinner until a
 * background load fills the bitmap or file. The photo viewer adds rotate, post, sticker and
 * open-with actions, the video player polls its VideoView four times a second, and the view-once
 * viewer reports the message as opened when closed.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.RotateRight
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.local.entity.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/** Foto em tela cheia (viewingImageBase64 != null): girar, postar no Flash, criar figurinha, fechar. */
@Composable
internal fun FullscreenImageViewer(
    viewingImageBase64: MutableState<String?>,
    viewModel: ChatViewModel,
    conversationId: String,
    otherUserId: String,
    app: ValvaVoApp,
    prefs: PreferencesManager,
    scope: CoroutineScope,
    context: Context
) {
    // The base64 string itself is the key. Another photo gets a fresh null bitmap and a rotation
    // of 0 until its own decode finishes.
    val content = viewingImageBase64.value ?: return
    val decodedBitmap = remember(content) { mutableStateOf<Bitmap?>(null) }
    val rotationDegrees = remember(content) { mutableFloatStateOf(0f) }
    // Decoding runs on Dispatchers.IO. decodeFullscreenImage fills decodedBitmap, and that state
    // change swaps the spinner for the image.
    LaunchedEffect(content) { withContext(Dispatchers.IO) { decodeFullscreenImage(context, content, decodedBitmap) } }
    // usePlatformDefaultWidth = false lets the dialog span the whole screen width instead of the
    // platform's narrower dialog width.
    Dialog(onDismissRequest = { viewingImageBase64.value = null }, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val bitmap = decodedBitmap.value
            if (bitmap != null) {
                // The graphics layer block is built from rotationDegrees, the same state the
                // rotate button changes through RotateBy90Action. ContentScale.Fit keeps the whole
                // photo inside the screen.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Foto",
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize().graphicsLayer(RotationLayerBlock(rotationDegrees))
                )
            } else {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
            // The toolbar sits over the top of the image. The 1f-weight spacer keeps Close on the
            // left and pushes the four actions to the right.
            Row(Modifier.fillMaxWidth().align(Alignment.TopCenter).padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = { viewingImageBase64.value = null }) { Icon(Icons.Default.Close, "Fechar", tint = Color.White) }
                Spacer(Modifier.weight(1f))
                IconButton(onClick = RotateBy90Action(rotationDegrees)) { Icon(Icons.AutoMirrored.Filled.RotateRight, "Girar", tint = Color.White) }
                // Posting is launched without a dispatcher switch. The sticker job on the next
                // button runs on Dispatchers.IO and also receives viewingImageBase64.
                IconButton(onClick = { scope.launch { publishBase64Status(content, app, prefs, context) } }) { Icon(Icons.Default.Bolt, "Postar no Flash", tint = Color.White) }
                IconButton(onClick = {
                    scope.launch(Dispatchers.IO) { createStickerAndSend(context, content, viewModel, conversationId, otherUserId, viewingImageBase64) }
                }) { Icon(Icons.Default.AutoAwesome, "Criar figurinha", tint = Color.White) }
                IconButton(onClick = OpenPhotoAction(context, content)) { Icon(Icons.AutoMirrored.Filled.OpenInNew, "Abrir com", tint = Color.White) }
            }
        }
    }
}

/** Vídeo em tela cheia (viewingVideoMessage != null): VideoView com tocar/pausar e barra de posição. */
@Composable
internal fun FullscreenVideoPlayer(viewingVideoMessage: MutableState<MessageEntity?>) {
    // All state below is keyed on message.id. Opening another video drops the old VideoView
    // reference, duration, position and play flag.
    val message = viewingVideoMessage.value ?: return
    val context = LocalContext.current
    val videoFile = remember(message.id) { mutableStateOf<File?>(null) }
    val videoViewRef = remember(message.id) { mutableStateOf<VideoView?>(null) }
    val duration = remember(message.id) { mutableIntStateOf(0) }
    val currentPosition = remember(message.id) { mutableIntStateOf(0) }
    val isPlaying = remember(message.id) { mutableStateOf(false) }
    // loadVideoNoteFile fills videoFile off the main thread. Until it does, the spinner is shown
    // instead of the VideoView.
    LaunchedEffect(message.id) { withContext(Dispatchers.IO) { loadVideoNoteFile(message, context, videoFile) } }
    // This loop polls every 250 ms for as long as this message stays open. It is cancelled when
    // the dialog leaves composition or the id changes. Before the VideoView exists, each pass only
    // waits.
    LaunchedEffect(message.id) {
        while (true) {
            videoViewRef.value?.let { v ->
                currentPosition.intValue = v.currentPosition
                isPlaying.value = v.isPlaying
            }
            delay(250)
        }
    }
    // Dismissing and the Close button both stop playback before clearing the state that closes the
    // dialog.
    Dialog(
        onDismissRequest = { videoViewRef.value?.stopPlayback(); viewingVideoMessage.value = null },
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val file = videoFile.value
            if (file == null) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                // The factory stores the view in videoViewRef, so the polling loop, slider and
                // play button can reach it. When the file is prepared, the listener records the
                // duration in milliseconds and starts playback at once.
                AndroidView(
                    factory = { ctx ->
                        VideoView(ctx).apply {
                            setVideoPath(file.absolutePath)
                            setOnPreparedListener { duration.intValue = it.duration; start() }
                            videoViewRef.value = this
                        }
                    },
                    modifier = Modifier.align(Alignment.Center).fillMaxWidth()
                )
            }
            IconButton(
                onClick = { videoViewRef.value?.stopPlayback(); viewingVideoMessage.value = null },
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
            ) { Icon(Icons.Default.Close, "Fechar", tint = Color.White) }
            // The open-with file name uses the first 8 characters of the message id. For example,
            // id abcdef123456 gives video_abcdef12.mp4. take(8) keeps a shorter id whole.
            IconButton(
                onClick = FullscreenVideoOpenFile(context, message, "video_${message.id.take(8)}.mp4"),
                modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)
            ) { Icon(Icons.AutoMirrored.Filled.OpenInNew, "Abrir com", tint = Color.White) }
            Column(Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp)) {
                // The slider works on a 0 to 1 fraction. For example, 30000 ms of 120000 ms shows
                // 0.25. While the duration is still 0 (not yet prepared), the value stays 0, which
                // also avoids dividing by zero.
                Slider(
                    value = if (duration.intValue > 0) currentPosition.intValue.toFloat() / duration.intValue else 0f,
                    onValueChange = FullscreenVideoSeek(duration, currentPosition, videoViewRef)
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // isPlaying is read back right after pause or start, so the icon flips at once
                    // instead of waiting up to 250 ms for the next poll.
                    IconButton(onClick = {
                        videoViewRef.value?.let { v -> if (v.isPlaying) v.pause() else v.start(); isPlaying.value = v.isPlaying }
                    }) { Icon(if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow, if (isPlaying.value) "Pausar" else "Tocar", tint = Color.White) }
                    // Milliseconds become mm:ss. For example, 125000 ms gives 125000 / 60000 = 2
                    // minutes and 125000 / 1000 % 60 = 5 seconds, shown as 02:05. Minutes are not
                    // wrapped at 60.
                    Text(
                        String.format("%02d:%02d / %02d:%02d", currentPosition.intValue / 60000, currentPosition.intValue / 1000 % 60, duration.intValue / 60000, duration.intValue / 1000 % 60),
                        color = Color.White
                    )
                }
            }
        }
    }
}

/**
 * Foto ou vídeo de visualização única (viewingViewOnce != null). Ao fechar, a mensagem fica marcada
 * como aberta e o arquivo local é apagado (markViewOnceOpened): não abre de novo.
 */
@Composable
internal fun ViewOnceViewer(viewingViewOnce: MutableState<MessageEntity?>, viewModel: ChatViewModel) {
    val message = viewingViewOnce.value ?: return
    val context = LocalContext.current
    // Only the type view_once_video takes the video path; any other message type here is loaded as
    // a bitmap.
    val isVideo = message.messageType == "view_once_video"
    val bitmap = remember(message.id) { mutableStateOf<Bitmap?>(null) }
    val videoFile = remember(message.id) { mutableStateOf<File?>(null) }
    // Only the loader for the chosen kind runs, so within this viewer only one of bitmap and
    // videoFile gets filled.
    LaunchedEffect(message.id) {
        if (isVideo) ViewOnceVideoLoader.load(context, message, videoFile) else ViewOnceBitmapLoader.load(context, message, bitmap)
    }
    // The dismiss request and the Close button share this lambda, so either way the state is
    // cleared first and the message is then reported as opened.
    val close: () -> Unit = {
        viewingViewOnce.value = null
        viewModel.markViewOnceOpened(message.id)
    }
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            val bmp = bitmap.value
            // A loaded item of the other kind is ignored. Until the chosen kind is ready, this
            // falls through to the spinner.
            when {
                isVideo && videoFile.value != null ->
                    AndroidView(factory = ViewOnceVideoViewFactory(videoFile), modifier = Modifier.align(Alignment.Center).fillMaxWidth())
                !isVideo && bmp != null ->
                    Image(bmp.asImageBitmap(), contentDescription = "Visualização única", contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
                else -> CircularProgressIndicator(Modifier.align(Alignment.Center))
            }
            IconButton(onClick = close, modifier = Modifier.align(Alignment.TopStart).padding(8.dp)) { Icon(Icons.Default.Close, "Fechar", tint = Color.White) }
        }
    }
}
