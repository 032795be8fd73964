/*
 * Draws one contact row: avatar, name, a one-line subtitle, and optional edit and delete icons at
 * the end. The whole row calls `onClick`, while each icon is its own `IconButton` whose tap goes
 * to `onEdit` or `onDelete`.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.ui.common.UserAvatarView

/**
 * Uma linha de contato: toque abre a conversa; editar e excluir só aparecem quando passados.
 */
@Composable
internal fun ContactRowItem(
    contact: ContactUiModel,
    onClick: () -> Unit,
    onEdit: (() -> Unit)? = null,
    onDelete: (() -> Unit)? = null
) {
    // `clickable` comes before `padding` in the chain, so the padded margin is part of the touch
    // area too.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatarView(avatarUrl = contact.avatarUrl, displayName = contact.displayName, size = 46.dp, fontSize = 18.sp)
        Spacer(Modifier.width(12.dp))
        // `weight(1f)` gives the text column the width left after the 46 dp avatar, the 12 dp gap
        // and any icons. Both lines cut off with an ellipsis.
        Column(Modifier.weight(1f)) {
            Text(contact.displayName, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The subtitle is the last-message preview when it is non-null, else the bio when it
            // is not blank, else "@username". For example, a null preview and a blank bio with
            // username "ana" give "@ana". An empty but non-null preview still wins and shows
            // nothing.
            Text(
                contact.lastMessagePreview ?: contact.bio.ifBlank { "@${contact.username}" },
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // Each icon appears only when its callback is passed. Both default to null, so a plain
        // list row shows neither.
        if (onEdit != null) IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "Editar apelido") }
        if (onDelete != null) IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = "Excluir contato", tint = MaterialTheme.colorScheme.error)
        }
    }
}
