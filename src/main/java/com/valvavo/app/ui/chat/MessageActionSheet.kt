/*
 * Handles a long press on a message: a bottom sheet with quick reactions and menu actions, plus
 * the forward, info and delete dialogs those actions open. The sheet shows while
 * messageActionTarget holds a message. Each dialog has its own remembered target and closes when
 * null is written to it. Actions go to ChatViewModel methods, StarredMessages, the clipboard, or
 * helpers launched in the given scope. forwardMessage re-sends content by message type, and
 * messageStatusLabel maps a delivery status to its label.
 */
package com.valvavo.app.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.media.MediaMetadataRetriever
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ListItem
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.ui.theme.DangerRed
import com.valvavo.app.util.MediaFileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The order here is the order on screen.
 */
private val QUICK_REACTIONS = listOf("❤️", "👍", "😂", "😮", "😢", "🙏")

/**
 * Ações do toque longo numa mensagem (messageActionTarget != null): reações rápidas e o menu
 * (responder, copiar, encaminhar, favoritar, fixar, dados, apagar, Flash, figurinha). Os diálogos
 * de encaminhar, dados e apagar ficam aqui e continuam abertos depois que a folha fecha.
 */
@Composable
internal fun MessageActionSheet(
    messageActionTarget: MutableState<MessageEntity?>,
    starredIds: MutableState<Set<String>>,
    conversations: State<List<ConversationEntity>>,
    onReply: (MessageEntity) -> Unit,
    viewModel: ChatViewModel,
    conversationId: String,
    otherUserId: String,
    scope: CoroutineScope,
    context: Context,
    app: ValvaVoApp,
    prefs: PreferencesManager
) {
    // Remembered in this composable, so a target set from the sheet is kept after the sheet's own
    // target is cleared.
    val forwardTarget = remember { mutableStateOf<MessageEntity?>(null) }
    val infoTarget = remember { mutableStateOf<MessageEntity?>(null) }
    val deleteTarget = remember { mutableStateOf<MessageEntity?>(null) }

    val msg = messageActionTarget.value
    if (msg != null) {
        // Clearing the target is what closes the sheet, so every action that calls dismiss also
        // removes the sheet.
        val dismiss: () -> Unit = { messageActionTarget.value = null }
        ModalBottomSheet(onDismissRequest = dismiss) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                // A tap toggles that reaction on the message and closes the sheet.
                QUICK_REACTIONS.forEach { emoji ->
                    Text(emoji, fontSize = 26.sp, modifier = Modifier.clickable { viewModel.toggleReaction(msg.id, emoji); dismiss() }.padding(6.dp))
                }
            }
            // The handlers capture msg as read at this composition. StarredMessages.toggle returns
            // the new set, and the toast checks membership after the toggle, so a message that was
            // not starred shows "Mensagem favoritada". Copy gets a handler only for text messages
            // that are not deleted, and null otherwise. Saving media and making a sticker run on
            // IO; posting to Flash runs on Main.
            MessageActionMenuContent(
                message = msg,
                onReply = { onReply(msg) },
                onForward = { forwardTarget.value = msg },
                onStar = {
                    starredIds.value = StarredMessages.toggle(context, msg.id)
                    Toast.makeText(context, if (msg.id in starredIds.value) "Mensagem favoritada" else "Removida dos favoritos", Toast.LENGTH_SHORT).show()
                },
                onPin = { if (msg.isPinned) viewModel.unpinMessage(conversationId, msg.id) else viewModel.pinMessage(conversationId, msg) },
                onInfo = { infoTarget.value = msg },
                onDelete = { deleteTarget.value = msg },
                onDismiss = dismiss,
                onCopy = if (msg.messageType == "text" && !msg.isDeleted) ({
                    (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.setPrimaryClip(ClipData.newPlainText("mensagem", msg.content))
                    // Shown even when the safe cast finds no clipboard service.
                    Toast.makeText(context, "Mensagem copiada", Toast.LENGTH_SHORT).show()
                }) else null,
                onSaveMedia = { scope.launch(Dispatchers.IO) { openMediaOrSave(msg, context) } },
                onPostToFlash = { scope.launch(Dispatchers.Main) { publishFlashStatus(msg, app, prefs, context) } },
                onCreateSticker = { scope.launch(Dispatchers.IO) { createStickerAndSend(context, msg, viewModel, conversationId, otherUserId) } }
            )
        }
    }

    // Picking a conversation closes the dialog first and then forwards.
    forwardTarget.value?.let { fwd ->
        AlertDialog(
            onDismissRequest = { forwardTarget.value = null },
            title = { Text("Encaminhar para") },
            text = {
                LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    // Every known conversation except the current one is listed, keyed by
                    // conversation id, so ids must be unique.
                    items(conversations.value.filter { it.id != conversationId }, key = { it.id }) { conv ->
                        val title = if (conv.isGroup) conv.groupTitle ?: "Grupo" else prefs.getContactCustomName(conv.otherUserId) ?: conv.otherDisplayName
                        // Groups use groupTitle or "Grupo"; individual chats use the custom
                        // contact name or otherDisplayName.
                        ListItem(
                            headlineContent = { Text(title) },
                            modifier = Modifier.clickable {
                                forwardTarget.value = null
                                forwardMessage(context, viewModel, fwd, conv)
                            }
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { forwardTarget.value = null }) { Text("Cancelar") } }
        )
    }

    // Shows the sent or received time in the device locale, the delivery status only for sent
    // messages, and an edited marker.
    infoTarget.value?.let { m ->
        val fmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault())
        AlertDialog(
            onDismissRequest = { infoTarget.value = null },
            title = { Text("Dados da mensagem") },
            text = {
                Column {
                    Text((if (m.isSent) "Enviada em " else "Recebida em ") + fmt.format(Date(m.createdAt)))
                    if (m.isSent) Text("Status: " + messageStatusLabel(m.status))
                    if (m.isEdited) Text("Editada")
                }
            },
            confirmButton = { TextButton(onClick = { infoTarget.value = null }) { Text("OK") } }
        )
    }

    deleteTarget.value?.let { m ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("Apagar mensagem?") },
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    // Delete for everyone is offered only for the user's own messages that are not
                    // already deleted. The third argument to deleteMessage is true here and false
                    // for delete for me.
                    if (m.isSent && !m.isDeleted) {
                        TextButton(onClick = { deleteTarget.value = null; viewModel.deleteMessage(m.id, conversationId, true, otherUserId) }) {
                            Text("Apagar para todos", color = DangerRed)
                        }
                    }
                    TextButton(onClick = { deleteTarget.value = null; viewModel.deleteMessage(m.id, conversationId, false, otherUserId) }) {
                        Text("Apagar para mim")
                    }
                }
            },
            dismissButton = { TextButton(onClick = { deleteTarget.value = null }) { Text("Cancelar") } }
        )
    }
}

/**
 * Both "read" and "seen" map to the read label. Any status not listed falls back to the sending
 * label.
 */
internal fun messageStatusLabel(status: String): String = when (status) {
    "read", "seen" -> "Lida"
    "delivered" -> "Entregue"
    "sent" -> "Enviada"
    "failed" -> "Falhou"
    else -> "Enviando"
}

/** Reenvia o conteúdo da mensagem (texto, voz, figurinha ou mídia com nome/legenda do iv) para outra conversa. */
internal fun forwardMessage(context: Context, viewModel: ChatViewModel, msg: MessageEntity, target: ConversationEntity) {
    // View-once media is refused when either the flag is set or the type starts with view_once.
    // Nothing is sent and no forwarded toast is shown.
    if (msg.isViewOnce || msg.messageType.startsWith("view_once")) {
        Toast.makeText(context, "Mídia de visualização única não pode ser encaminhada", Toast.LENGTH_SHORT).show()
        return
    }
    // Every send goes to target.id and passes the target's otherUserId as the recipient.
    val to = target.otherUserId
    // Text and stickers resend their content directly. A video note is sent only when its local
    // file is found.
    when (msg.messageType) {
        "text" -> viewModel.sendMessage(target.id, msg.content, null, to)
        "sticker" -> viewModel.sendStickerMessage(target.id, msg.content, to)
        "video_note" -> MediaFileManager.getLocalFile(msg.content)?.let { viewModel.sendVideoNote(target.id, it, to) }
        "audio" -> {
            // Duration comes from the local copy, with integer division: 4500 ms gives 4 s. A
            // missing file, unreadable metadata or a thrown error gives 0.
            val local = MediaFileManager.getLocalFile(msg.content)
            val seconds = local?.let { f ->
                try {
                    MediaMetadataRetriever().run {
                        try {
                            setDataSource(f.absolutePath)
                            val ms = extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                            (ms / 1000).toInt()
                        } finally {
                            // Releases the retriever whether extraction succeeded or threw.
                            release()
                        }
                    }
                } catch (e: Exception) { 0 }
            } ?: 0
            // coerceAtLeast(1) turns 0, and so any clip shorter than a second, into 1. The iv and
            // the local path go along with the content.
            viewModel.sendAudioMessage(target.id, msg.content, seconds.coerceAtLeast(1), to, msg.iv, local?.absolutePath)
        }
        else -> {
            // The iv fields are name|size|caption and are passed as caption, name and size.
            // "a.pdf|2048|oi" gives caption "oi", name "a.pdf" and size 2048. A null iv or missing
            // fields give nulls, and a non-numeric size gives null.
            val parts = msg.iv?.split("|")
            viewModel.sendMediaMessage(target.id, msg.content, msg.messageType, parts?.getOrNull(2), parts?.getOrNull(0), parts?.getOrNull(1)?.toLongOrNull(), to)
        }
    }
    // Reached for every message type once the send call returns.
    Toast.makeText(context, "Mensagem encaminhada", Toast.LENGTH_SHORT).show()
}
