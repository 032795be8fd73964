/*
 * Draws one conversation row. For groups the name and avatar come from the group fields; for
 * direct chats they come from the other user's fields, and a saved nickname takes priority. A
 * conversation counts as muted when either the entity flag or the local preference says so. The
 * preview line shows recording, typing, the locked text or the last message, in that order of
 * priority, followed by the lock mark, the mute mark and the unread badge. Taps and long presses
 * go to the caller through combinedClickable.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.ui.common.UserAvatarView

/**
 * One row of the conversation list: avatar, name, last message preview (or the typing/recording
 * mark), time of the last message, unread badge and the lock/mute marks.
 */
@Composable
internal fun ConversationItem(
    conv: ConversationEntity,
    isTyping: Boolean,
    isRecording: Boolean,
    isLocked: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit
) {
    val prefs = ValvaVoApp.instance.preferencesManager
    // Groups show their title; direct chats prefer the nickname saved for the contact.
    val name = if (conv.isGroup) {
        // A group with a null or blank title falls back to the other-user display name field.
        conv.groupTitle?.takeIf { it.isNotBlank() } ?: conv.otherDisplayName
    } else {
        // For direct chats without a nickname, a blank display name falls back to the username.
        prefs.getContactCustomName(conv.otherUserId)
            ?: conv.otherDisplayName.ifBlank { conv.otherUsername }
    }
    val avatarUrl = if (conv.isGroup) conv.groupAvatarUrl else conv.otherAvatarUrl
    // Either source mutes: the flag stored on the entity or a per-conversation setting kept in
    // local preferences.
    val isMuted = conv.isMuted || prefs.isConversationMuted(conv.id)
    val green = Color(0xFF25D366)

    // combinedClickable comes before padding, so the whole padded row responds to taps and long
    // presses, not just its content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(onClick = onClick, onLongClick = onLongClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatarView(avatarUrl = avatarUrl, displayName = name, size = 52.dp, fontSize = 20.sp)
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the name take the remaining width and ellipsize, so the time at
                // the end of the row stays visible.
                Text(
                    text = name,
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // The time turns green while there are unread messages, matching the badge colour.
                Text(
                    text = formatListTime(conv.lastMessageAt),
                    fontSize = 12.sp,
                    color = if (conv.unreadCount > 0) green else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Spacer(modifier = Modifier.height(3.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Typing and recording marks replace the preview while they last; a locked chat
                // hides its preview.
                val (preview, live) = when {
                    // Recording is checked before typing, so it wins when both are true. Both are
                    // checked before the locked case, so live activity shows even in a locked
                    // chat.
                    isRecording -> "gravando áudio..." to true
                    isTyping -> "digitando..." to true
                    // A locked chat hides its last message text; the lock icon below still
                    // appears.
                    isLocked -> "Conversa bloqueada" to false
                    else -> (conv.lastMessageContent ?: "") to false
                }
                // A null last message becomes an empty line. Live marks are green and italic; all
                // other text is plain grey.
                Text(
                    text = preview,
                    modifier = Modifier.weight(1f),
                    fontSize = 14.sp,
                    color = if (live) green else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontStyle = if (live) FontStyle.Italic else FontStyle.Normal,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                if (isLocked) {
                    Icon(
                        Icons.Default.Lock,
                        contentDescription = "Bloqueada",
                        modifier = Modifier.padding(start = 4.dp).size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                if (isMuted) {
                    Icon(
                        Icons.Default.NotificationsOff,
                        contentDescription = "Silenciada",
                        modifier = Modifier.padding(start = 4.dp).size(16.dp),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
                // The badge appears only for a positive count; zero hides it.
                if (conv.unreadCount > 0) {
                    Surface(
                        modifier = Modifier.padding(start = 6.dp),
                        shape = CircleShape,
                        color = green
                    ) {
                        // The label is capped at 99: a count of 150 shows "99+", while 99 shows
                        // "99".
                        Text(
                            text = if (conv.unreadCount > 99) "99+" else conv.unreadCount.toString(),
                            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}
