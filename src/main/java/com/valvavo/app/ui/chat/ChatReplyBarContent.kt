/*
 * Renders the reply preview from the shared reply target: an accent strip, a sender label, a
 * one-line preview chosen by message type, and a close button. The caller owns replyingToMessage.
 * This class reads it and only writes it to clear it to null on close. The conversation state is
 * read only to decide whether the sender must be resolved by id, which happens in groups.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.local.entity.MessageEntity

/** Bar shown above the input while replying to a message: sender, preview and a close button. */
internal class ChatReplyBarContent(
    private val resolveSenderName: (String) -> String,
    private val otherDisplayName: String,
    private val replyingToMessage: MutableState<MessageEntity?>,
    private val currentConv: State<ConversationEntity?>
) {

    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A thin strip in the primary colour, the same colour as the sender label, marks the
            // quoted message.
            Box(
                modifier = Modifier
                    .width(4.dp)
                    .height(36.dp)
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(2.dp))
            )
            Spacer(modifier = Modifier.width(10.dp))
            // weight(1f) gives the column all width left after the strip and button. Long previews
            // therefore ellipsize instead of pushing the close button out.
            Column(modifier = Modifier.weight(1f)) {
                // This needs a non-null reply target, or the !! throws. Own messages read "Você"
                // and group messages resolve the sender id through the callback. A one-to-one
                // chat, or a null conversation, uses the other user's name.
                val senderName = if (replyingToMessage.value!!.isSent) {
                    "Você"
                } else if (currentConv.value?.isGroup == true) {
                    resolveSenderName(replyingToMessage.value!!.senderId)
                } else {
                    otherDisplayName
                }
                Text(
                    text = senderName,
                    color = MaterialTheme.colorScheme.primary,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
                // Media types map to fixed emoji labels. Any other type, such as plain text, shows
                // the message content itself.
                val preview = when (replyingToMessage.value!!.messageType) {
                    "sticker" -> "📑 Figurinha"
                    "file" -> "📄 Documento"
                    "audio" -> "🎤 Mensagem de voz"
                    "image" -> "📷 Foto"
                    "video" -> "🎥 Vídeo"
                    else -> replyingToMessage.value!!.content
                }
                Text(
                    text = preview,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Clearing the shared target ends the reply. Because the body dereferences it with !!,
            // this composable must not be invoked while it is null.
            IconButton(
                onClick = { replyingToMessage.value = null },
                modifier = Modifier.size(24.dp)
            ) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }
    }
}
