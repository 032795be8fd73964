/*
 * Renders one chat message as a Compose bubble and chooses the body by message type: deleted
 * label, image or sticker, view-once label, round looping video note, video thumbnail, voice
 * waveform, or plain text. MessageBubble owns the gestures and the frame around the body, which
 * holds the sender name, reply quote, time, star and pin, status ticks and reaction counts. It
 * hands each media body to a private composable. The image, video and video-note bodies follow the
 * same pattern: a state remembered on message.content is filled by a LaunchedEffect on
 * Dispatchers.IO, and replyPreviewText stands in until the state is set. The iv field carries
 * extras that depend on type: a caption, waveform bars or a file name.
 */
package com.valvavo.app.ui.chat

import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.util.Log
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.DoneAll
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.data.local.model.ReactionUtils
import com.valvavo.app.media.AudioPlayerHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Um balão da conversa. Enviadas à direita (cor primária, com os tiques de status), recebidas à
 * esquerda (nome do remetente em grupos). Arrastar para a direita responde; toque duplo reage com
 * ❤️; toque longo abre as ações. A citação mostra a mensagem respondida (repliedMessage).
 */
@Composable
internal fun MessageBubble(
    message: MessageEntity,
    isGroup: Boolean,
    senderName: String?,
    repliedMessage: MessageEntity?,
    onReply: (MessageEntity) -> Unit,
    onDoubleTap: (MessageEntity) -> Unit,
    onLongPress: (MessageEntity) -> Unit,
    onSenderClick: ((String) -> Unit)? = null,
    audioPlayerHelper: AudioPlayerHelper? = null,
    isStarred: Boolean = false,
    onImageClick: ((String) -> Unit)? = null,
    onVideoClick: ((MessageEntity) -> Unit)? = null,
    onViewOnceClick: ((MessageEntity) -> Unit)? = null,
) {
    // isSent decides the side, the bubble and text colours, which corner forms the tail, and
    // whether status ticks are shown.
    val isOutgoing = message.isSent
    // This is the horizontal drag distance in pixels. It is remembered per message id, so a slot
    // reused for another message starts at zero.
    val dragOffset = remember(message.id) { mutableFloatStateOf(0f) }
    // Toque simples abre a foto ou o vídeo em tela cheia.
    val onTap: (() -> Unit)? = when {
        // The first matching branch wins. A deleted message gets no tap. The image and video type
        // checks run before the view-once check, so only view-once messages of other types reach
        // that branch, and only when received and not yet opened.
        message.isDeleted -> null
        message.messageType == "image" && onImageClick != null -> messageImageClick(onImageClick, message)
        (message.messageType == "video" || message.messageType == "video_note") && onVideoClick != null -> messageVideoClick(onVideoClick, message)
        isViewOnceMessage(message) && !message.isSent && !message.isViewOnceOpened && onViewOnceClick != null ->
            messageViewOnceClick(onViewOnceClick, message)
        else -> null
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .offset { IntOffset(dragOffset.floatValue.roundToInt(), 0) }
            .pointerInput(message.id) {
                // Each drag delta is added and then clamped to 0..200, so a leftward drag never
                // moves the bubble. On release, a total above 120 triggers a reply: 150 replies,
                // while 100 only snaps back. Both end and cancel reset the offset to 0.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (dragOffset.floatValue > 120f) onReply(message)
                        dragOffset.floatValue = 0f
                    },
                    onDragCancel = { dragOffset.floatValue = 0f }
                ) { _, dragAmount -> dragOffset.floatValue = (dragOffset.floatValue + dragAmount).coerceIn(0f, 200f) }
            },
        horizontalArrangement = if (isOutgoing) Arrangement.End else Arrangement.Start
    ) {
        val bubbleColor = if (isOutgoing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
        val textColor = if (isOutgoing) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant
        Surface(
            modifier = Modifier
                .widthIn(max = 300.dp)
                .pointerInput(message.id, onTap != null) {
                    detectTapGestures(
                        onTap = onTap?.let { tap -> { _ -> tap() } },
                        onDoubleTap = { onDoubleTap(message) },
                        onLongPress = { onLongPress(message) }
                    )
                },
            shape = RoundedCornerShape(
                topStart = 16.dp, topEnd = 16.dp,
                bottomStart = if (isOutgoing) 16.dp else 4.dp,
                bottomEnd = if (isOutgoing) 4.dp else 16.dp
            ),
            color = bubbleColor
        ) {
            Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp)) {
                // The sender's name appears only on incoming group messages whose name is known.
                // Outgoing and one-to-one bubbles never show it.
                if (isGroup && !isOutgoing && senderName != null) {
                    Text(
                        text = senderName,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable(onClick = MessageBubbleSenderClick(onSenderClick, message))
                    )
                }
                if (message.replyToId != null && !message.isDeleted) {
                    // The copy overrides whatever replyToContent the message carries with a
                    // preview of repliedMessage. When the replied message is not passed in, it
                    // becomes null.
                    MessageBubbleReplyQuote(isOutgoing, message.copy(replyToContent = repliedMessage?.let { replyPreviewText(it) }))
                }
                // Body order: deletion is checked first. Then image and sticker types are checked
                // before the view-once test, so a message of type "image" renders as a picture
                // even when its isViewOnce flag is set.
                if (message.isDeleted) {
                    Text("🚫 Mensagem apagada", color = textColor.copy(alpha = 0.7f), fontSize = 14.sp, fontStyle = FontStyle.Italic)
                } else if (message.messageType == "image" || message.messageType == "sticker") {
                    MessageBubbleImage(message, textColor)
                } else if (isViewOnceMessage(message)) {
                    Text(
                        text = when {
                            // An opened message shows only "Aberta", whichever side sent it.
                            // Before it is opened, the sender sees the preview plus a note, and
                            // the receiver sees an invitation to tap.
                            message.isViewOnceOpened -> "👁 Aberta"
                            message.isSent -> replyPreviewText(message) + " (visualização única)"
                            else -> replyPreviewText(message) + " — toque para abrir uma vez"
                        },
                        color = textColor, fontSize = 15.sp, fontStyle = FontStyle.Italic
                    )
                } else if (message.messageType == "video_note") {
                    MessageBubbleVideoNote(message, textColor)
                } else if (message.messageType == "video") {
                    MessageBubbleVideo(message, textColor)
                } else if (message.messageType == "audio" && audioPlayerHelper != null) {
                    MessageBubbleAudio(message, audioPlayerHelper, textColor)
                } else {
                    Text(text = replyPreviewText(message), color = textColor, fontSize = 15.sp)
                }
                Row(
                    modifier = Modifier.align(Alignment.End),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (isStarred) {
                        Icon(Icons.Default.Star, contentDescription = "Favoritada", modifier = Modifier.size(11.dp), tint = textColor.copy(alpha = 0.7f))
                        Spacer(Modifier.width(3.dp))
                    }
                    if (message.isPinned) {
                        Icon(Icons.Default.PushPin, contentDescription = "Fixada", modifier = Modifier.size(11.dp), tint = textColor.copy(alpha = 0.7f))
                        Spacer(Modifier.width(3.dp))
                    }
                    // createdAt is read as epoch milliseconds and formatted as 24-hour HH:mm in
                    // the device locale.
                    Text(
                        text = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(message.createdAt)),
                        color = textColor.copy(alpha = 0.7f),
                        fontSize = 10.sp
                    )
                    if (isOutgoing) {
                        Spacer(Modifier.width(3.dp))
                        MessageStatusTicks(message.status, textColor)
                    }
                }
                // The raw reactions string is parsed again only when it changes, not on every
                // recomposition.
                val reactions = remember(message.reactions) { ReactionUtils.parseReactions(message.reactions) }
                if (reactions.isNotEmpty()) {
                    // Reactions are counted per emoji, and the count is shown only above one. For
                    // example, ❤️, ❤️, 👍 becomes "❤️2 👍".
                    Text(
                        text = reactions.groupingBy { it.emoji }.eachCount().entries.joinToString(" ") { (emoji, n) -> if (n > 1) "$emoji$n" else emoji },
                        fontSize = 13.sp,
                        color = textColor
                    )
                }
            }
        }
    }
}

/** Foto ou figurinha decodificada do arquivo local (ou conteúdo) da mensagem; legenda da foto no iv "legenda" (ou "legenda|view_once:true"). */
@Composable
private fun MessageBubbleImage(message: MessageEntity, textColor: Color) {
    val context = LocalContext.current
    // The holder is keyed on content, so new content starts again at null and the preview text
    // shows until the new decode writes a bitmap.
    val decodedBitmap = remember(message.content) { mutableStateOf<Bitmap?>(null) }
    // The effect restarts when content changes, cancelling an unfinished decode for the old
    // content.
    LaunchedEffect(message.content) { withContext(Dispatchers.IO) { decodeImageMessageBubble(context, message, decodedBitmap) } }
    val bitmap = decodedBitmap.value
    if (bitmap == null) {
        Text(text = replyPreviewText(message), color = textColor, fontSize = 15.sp)
    } else {
        val isSticker = message.messageType == "sticker"
        Image(
            bitmap = bitmap.asImageBitmap(),
            contentDescription = replyPreviewText(message),
            contentScale = if (isSticker) ContentScale.Fit else ContentScale.Crop,
            modifier = if (isSticker) Modifier.size(140.dp) else Modifier.widthIn(max = 260.dp)
        )
        // The caption is the text before the first '|'. For example, "Praia|view_once:true" gives
        // "Praia", and "Praia" alone also gives "Praia". Stickers never show a caption.
        val caption = message.iv?.substringBefore('|')
        if (!isSticker && !caption.isNullOrBlank()) Text(text = caption, color = textColor, fontSize = 15.sp)
    }
}

/** Vídeo: miniatura (quadro de 1 s) com o ícone de tocar; a legenda do iv abaixo. */
@Composable
private fun MessageBubbleVideo(message: MessageEntity, textColor: Color) {
    val context = LocalContext.current
    val thumbnail = remember(message.content) { mutableStateOf<Bitmap?>(null) }
    // The thumbnail is loaded on Dispatchers.IO and restarts with new content. Until then, the
    // padded preview text takes its place.
    LaunchedEffect(message.content) { withContext(Dispatchers.IO) { loadVideoThumbnail(message, context, thumbnail) } }
    Box(contentAlignment = Alignment.Center) {
        val bitmap = thumbnail.value
        if (bitmap != null) {
            Image(bitmap.asImageBitmap(), contentDescription = "Vídeo", contentScale = ContentScale.Crop, modifier = Modifier.widthIn(max = 260.dp))
        } else {
            Text(text = replyPreviewText(message), color = textColor, fontSize = 15.sp, modifier = Modifier.padding(24.dp))
        }
        // The play icon is drawn last in the centred Box, so it lies over the thumbnail or over
        // the fallback text.
        Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.White, modifier = Modifier.size(48.dp).background(Color.Black.copy(alpha = 0.4f), RoundedCornerShape(24.dp)))
    }
    // The caption here is the third '|' field. For example, "a|b|Legenda" gives "Legenda". An iv
    // with fewer than three fields gives null, and no caption is shown.
    val caption = message.iv?.split("|")?.getOrNull(2)
    if (!caption.isNullOrBlank()) Text(text = caption, color = textColor, fontSize = 15.sp)
}

/**
 * Vídeo recado: o arquivo da nota toca em loop, sem som, na moldura redonda; o player é liberado
 * quando a bolha sai da tela. O toque abre o vídeo em tela cheia, com som.
 */
@Composable
private fun MessageBubbleVideoNote(message: MessageEntity, textColor: Color) {
    val context = LocalContext.current
    val videoFile = remember(message.content) { mutableStateOf<File?>(null) }
    // The player holder is remembered without a key. It is shared between the DisposableEffect,
    // which sets it, and the TextureView listener, which reads it when the surface changes.
    val mediaPlayerRef = remember { mutableStateOf<MediaPlayer?>(null) }
    LaunchedEffect(message.content) { withContext(Dispatchers.IO) { loadVideoNoteFile(message, context, videoFile) } }
    val file = videoFile.value
    // This returns before the DisposableEffect, so no player exists until the file has been
    // resolved. Setting videoFile recomposes the bubble and reaches the effect.
    if (file == null) {
        Text(text = replyPreviewText(message), color = textColor, fontSize = 15.sp, modifier = Modifier.padding(24.dp))
        return
    }
    // The effect is keyed on the file. A new file disposes the old effect through the returned
    // disposable and creates a fresh player.
    DisposableEffect(file) {
        // The player is stored before setup, so the surface listener can attach to it as soon as
        // the texture is available.
        val player = MediaPlayer().also { mediaPlayerRef.value = it }
        try {
            player.setDataSource(file.absolutePath)
            player.isLooping = true
            player.setVolume(0f, 0f)
            // prepareAsync does not block the composition. Playback starts only in the prepared
            // callback, muted and looping.
            player.setOnPreparedListener { it.start() }
            player.prepareAsync()
        } catch (e: Exception) {
            Log.w("MessageBubble", "Vídeo recado não tocou: ${e.message}")
        }
        VideoNoteMediaPlayerDisposable(mediaPlayerRef)
    }
    AndroidView(
        factory = { ctx -> TextureView(ctx).apply { surfaceTextureListener = VideoNoteSurface(mediaPlayerRef) } },
        modifier = Modifier.size(200.dp).clip(CircleShape)
    )
}

/** Liga a superfície da moldura ao player da nota quando ela fica pronta. */
private class VideoNoteSurface(private val mediaPlayerRef: MutableState<MediaPlayer?>) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        // The texture is wrapped in a Surface for the player. When the ref is null at this moment,
        // nothing is attached.
        mediaPlayerRef.value?.setSurface(Surface(texture))
    }
    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        // The player is detached before the texture goes away. Returning true tells TextureView to
        // release the SurfaceTexture itself.
        mediaPlayerRef.value?.setSurface(null)
        return true
    }
    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
}

/** Mensagem de voz: tocar/pausar e as barras da forma de onda (iv "b1,b2,…", 0..100) coloridas até o progresso. */
@Composable
private fun MessageBubbleAudio(message: MessageEntity, audioPlayerHelper: AudioPlayerHelper, textColor: Color) {
    val playingId = audioPlayerHelper.playingMessageId.collectAsState()
    val isPlaying = audioPlayerHelper.isPlaying.collectAsState()
    val progress = audioPlayerHelper.progress.collectAsState()
    // Only the bubble whose id matches playingMessageId reflects the helper's state. Every other
    // audio bubble shows the play icon and zero progress.
    val isThis = playingId.value == message.id
    // Entries that are not integers are dropped. For example, "10, x,80" gives [10, 80], and a
    // null iv gives an empty list, which selects the plain progress bar.
    val bars = remember(message.iv) { message.iv?.split(",")?.mapNotNull { it.trim().toIntOrNull() } ?: emptyList() }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.widthIn(min = 200.dp)) {
        // Every tap passes this message's id and content to the helper, and the helper decides
        // what to do with them.
        IconButton(onClick = { audioPlayerHelper.playAudio(message.id, message.content) }) {
            Icon(
                if (isThis && isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isThis && isPlaying.value) "Pausar" else "Tocar",
                tint = textColor
            )
        }
        if (bars.isEmpty()) {
            LinearProgressIndicator(progress = { if (isThis) progress.value else 0f }, modifier = Modifier.weight(1f))
        } else {
            Row(Modifier.weight(1f).height(28.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.CenterVertically) {
                bars.forEachIndexed { i, bar ->
                    val played = isThis && i < progress.value * bars.size
                    Box(
                        Modifier.width(3.dp).height((4 + bar.coerceIn(0, 100) * 24 / 100).dp)
                            .background(if (played) textColor else textColor.copy(alpha = 0.4f), RoundedCornerShape(1.dp))
                    )
                }
            }
        }
    }
}

/** Tiques: relógio enviando, ✓ enviada, ✓✓ entregue, ✓✓ azul lida, alerta quando falhou. */
@Composable
internal fun MessageStatusTicks(status: String, baseColor: Color) {
    // "read" and "seen" both map to the blue double tick. Any status not listed, including an
    // empty one, shows the clock with "Enviando".
    val (icon, tint, label) = when (status) {
        "read", "seen" -> Triple(Icons.Default.DoneAll, Color(0xFF34B7F1), "Lida")
        "delivered" -> Triple(Icons.Default.DoneAll, baseColor.copy(alpha = 0.7f), "Entregue")
        "sent" -> Triple(Icons.Default.Done, baseColor.copy(alpha = 0.7f), "Enviada")
        "failed" -> Triple(Icons.Default.ErrorOutline, Color(0xFFFF5252), "Falhou")
        else -> Triple(Icons.Default.Schedule, baseColor.copy(alpha = 0.7f), "Enviando")
    }
    Icon(icon, contentDescription = label, modifier = Modifier.size(14.dp), tint = tint)
}

/**
 * This is true when the flag is set or when the type starts with "view_once", as with
 * "view_once_image" or "view_once_video".
 */
internal fun isViewOnceMessage(message: MessageEntity): Boolean =
    message.isViewOnce || message.messageType.startsWith("view_once")

/** Texto da mensagem, ou o rótulo do tipo de mídia. */
internal fun replyPreviewText(message: MessageEntity): String = when (message.messageType) {
    "sticker" -> "📑 Figurinha"
    "file" -> "📄 " + (message.iv?.split("|")?.firstOrNull()?.takeIf { it.isNotBlank() } ?: "Documento")
    "audio" -> "🎤 Mensagem de voz"
    "image", "view_once_image" -> "📷 Foto"
    "video", "view_once_video" -> "🎥 Vídeo"
    "video_note" -> "🎥 Vídeo recado"
    else -> message.content
}
