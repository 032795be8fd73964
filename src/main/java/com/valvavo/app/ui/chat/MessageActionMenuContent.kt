/*
 * Builds the contents of a chat message's action menu as a vertical column of menu rows. Reply,
 * forward, star, pin, info and delete always appear and take non-null callbacks. Flash posting,
 * sticker creation, saving and copying take nullable callbacks and appear only when one is
 * supplied and, for the media actions, when messageType matches. Each row's click lambda is
 * remembered, keyed on its own callback and onDismiss, so it is rebuilt only when one of those
 * changes.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Reply
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.SaveAlt
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.ui.theme.DangerRed

// Each action runs its callback and then closes the menu.
@Composable
internal fun MessageActionMenuContent(
    message: MessageEntity,
    onReply: () -> Unit,
    onForward: () -> Unit,
    onStar: () -> Unit,
    onPin: () -> Unit,
    onInfo: () -> Unit,
    onDelete: () -> Unit,
    onDismiss: () -> Unit,
    onCopy: (() -> Unit)?,
    onSaveMedia: (() -> Unit)?,
    onPostToFlash: (() -> Unit)?,
    onCreateSticker: (() -> Unit)?
) {
    Column(
        modifier = Modifier
            .padding(vertical = 6.dp)
    ) {
        ActionMenuItem(
            icon = Icons.AutoMirrored.Filled.Reply,
            text = "Responder",
            onClick = remember(onReply, onDismiss) { { onReply(); onDismiss() } }
        )
        // Flash posting needs both a callback and an "image" or "video" message; for example, an
        // "audio" message with onPostToFlash set shows no row.
        if (onPostToFlash != null && (message.messageType == "image" || message.messageType == "video")) {
            ActionMenuItem(
                icon = Icons.Default.Bolt,
                text = "Postar no Flash",
                onClick = remember(onPostToFlash, onDismiss) { { onPostToFlash(); onDismiss() } }
            )
        }
        // Only "image" messages qualify for stickers, so a "video" message hides this row even
        // when onCreateSticker is non-null.
        if (onCreateSticker != null && message.messageType == "image") {
            ActionMenuItem(
                icon = Icons.Default.AutoAwesome,
                text = "Criar Figurinha",
                onClick = remember(onCreateSticker, onDismiss) { { onCreateSticker(); onDismiss() } }
            )
        }
        // Saving accepts four media types; any other messageType string hides the row whatever the
        // callback is.
        if (onSaveMedia != null && (message.messageType == "image" ||
                    message.messageType == "video" ||
                    message.messageType == "audio" ||
                    message.messageType == "file")
        ) {
            ActionMenuItem(
                icon = Icons.Default.SaveAlt,
                text = "Salvar no Dispositivo",
                onClick = remember(onSaveMedia, onDismiss) { { onSaveMedia(); onDismiss() } }
            )
        }
        // Copy checks only for a non-null callback and never looks at messageType, so the caller
        // decides which messages can be copied.
        if (onCopy != null) {
            ActionMenuItem(
                icon = Icons.Default.ContentCopy,
                text = "Copiar",
                onClick = remember(onCopy, onDismiss) { { onCopy(); onDismiss() } }
            )
        }
        ActionMenuItem(
            icon = Icons.Default.Share,
            text = "Encaminhar",
            onClick = remember(onForward, onDismiss) { { onForward(); onDismiss() } }
        )
        ActionMenuItem(
            icon = Icons.Default.StarOutline,
            text = "Favoritar",
            onClick = remember(onStar, onDismiss) { { onStar(); onDismiss() } }
        )
        // The label follows message.isPinned when this composes, but the same onPin runs in both
        // states, so the caller must decide whether to pin or unpin.
        ActionMenuItem(
            icon = Icons.Default.PushPin,
            text = if (message.isPinned) "Desafixar" else "Fixar",
            onClick = remember(onPin, onDismiss) { { onPin(); onDismiss() } }
        )
        ActionMenuItem(
            icon = Icons.Default.Info,
            text = "Dados",
            onClick = remember(onInfo, onDismiss) { { onInfo(); onDismiss() } }
        )
        // The divider is onSurface at 8% alpha and sets the destructive delete row apart from the
        // rest.
        Divider(
            Modifier.padding(vertical = 4.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.08f)
        )
        // Delete is the only row with a custom tint; onDelete is called before onDismiss, so the
        // menu closes only after the delete request is made.
        ActionMenuItem(
            icon = Icons.Default.Delete,
            text = "Apagar",
            tintColor = DangerRed,
            onClick = remember(onDelete, onDismiss) { { onDelete(); onDismiss() } }
        )
    }
}
