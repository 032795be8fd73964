/*
 * Renders the chat screen's top bar: an avatar, a bold title and a one-line status line
 * underneath. The title and avatar come from the current conversation state; in one-to-one chats a
 * locally stored custom contact name takes precedence for the title. The status line shows the
 * first case that applies among recording, typing and a fallback. For groups the fallback is a
 * member summary; for direct chats it is online or last-seen text. Tapping anywhere on the row
 * only sets showContactProfile to true, and the caller holding that state decides what happens
 * next.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.remote.model.GroupMemberDto
import com.valvavo.app.ui.common.UserAvatarView

@Composable
internal fun ChatScreenHeaderContent(
    prefs: com.valvavo.app.data.local.PreferencesManager,
    otherUserId: String,
    otherDisplayName: String,
    currentConv: androidx.compose.runtime.State<ConversationEntity?>,
    showContactProfile: androidx.compose.runtime.MutableState<Boolean>,
    activeRecordingUser: String?,
    activeTypingUser: String?,
    isRecordingAudio: Boolean,
    isContactOnline: Boolean,
    contactLastSeen: Long?,
    groupMembers: androidx.compose.runtime.MutableState<List<GroupMemberDto>>,
    resolveSenderName: (String) -> String,
    isTyping: androidx.compose.runtime.State<Boolean>
) {
    // While the conversation is still null, isGroup is false, so the header renders as a direct
    // chat until the entity arrives.
    val isGroup = currentConv.value?.isGroup == true
    val headerTitle = if (isGroup) {
        currentConv.value?.groupTitle ?: "Grupo"
    } else {
        // Title precedence for direct chats: the custom name from prefs, then the conversation's
        // stored otherDisplayName, then the otherDisplayName parameter.
        prefs.getContactCustomName(otherUserId) ?: currentConv.value?.otherDisplayName ?: otherDisplayName
    }
    // The avatar URL can be null here, for example before the conversation loads; the title is
    // also passed to the avatar as displayName.
    val headerAvatar = if (isGroup) {
        currentConv.value?.groupAvatarUrl
    } else {
        currentConv.value?.otherAvatarUrl
    }

    // The click target spans the whole row, including the status text, not just the avatar.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { showContactProfile.value = true },
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatarView(
            avatarUrl = headerAvatar,
            displayName = headerTitle,
            size = 40.dp,
            fontSize = 17.sp
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the column the width left after the avatar and spacer, so the
        // single-line texts can ellipsize instead of overflowing.
        Column(Modifier.weight(1f)) {
            Text(
                text = headerTitle,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            if (isGroup) {
                // In groups only the remote indicators are checked, recording before typing; the
                // local isRecordingAudio and isTyping values are not consulted on this branch.
                if (activeRecordingUser != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Mic, null, Modifier.size(13.dp), tint = Color(0xFF25D366))
                        Spacer(Modifier.width(3.dp))
                        Text(
                            "$activeRecordingUser está gravando áudio...",
                            color = Color(0xFF25D366), fontSize = 12.sp,
                            fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }
                } else if (activeTypingUser != null) {
                    Text(
                        "$activeTypingUser está digitando...",
                        color = Color(0xFF25D366), fontSize = 12.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                } else {
                    val members = groupMembers.value
                    // Each member's name is resolved first, with the current user shown as "Você".
                    // Only the first four names are joined, and a count of the rest is appended.
                    // For example, six members give four names followed by ", +2", while exactly
                    // four members give no suffix.
                    val membersText = if (members.isNotEmpty()) {
                        members.map { m ->
                            val isSelf = m.id == prefs.currentUserId
                            if (isSelf) "Você" else resolveSenderName(m.id)
                        }.take(4).joinToString(", ").let { str ->
                            val extra = if (members.size > 4) ", +${members.size - 4}" else ""
                            "$str$extra"
                        }
                    } else {
                        "Toque aqui para dados do grupo"
                    }
                    Text(
                        membersText,
                        color = Color.Gray, fontSize = 12.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            } else {
                // In direct chats either the local recording flag or any remote recording user
                // triggers the indicator, and the text carries no name.
                if (isRecordingAudio || activeRecordingUser != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.Mic, null, Modifier.size(13.dp), tint = Color(0xFF25D366))
                        Spacer(Modifier.width(3.dp))
                        Text(
                            "gravando áudio...",
                            color = Color(0xFF25D366), fontSize = 12.sp, fontWeight = FontWeight.Bold
                        )
                    }
                } else if (isTyping.value || activeTypingUser != null) {
                    Text(
                        "digitando...",
                        color = Color(0xFF25D366), fontSize = 12.sp, fontWeight = FontWeight.Bold
                    )
                } else {
                    // Online status wins over last-seen; contactLastSeen may be null and is passed
                    // unchanged to formatChatLastSeen to produce the text.
                    if (isContactOnline) {
                        Text("Online", color = Color(0xFF4CAF50), fontSize = 12.sp)
                    } else {
                        val lastSeenText = formatChatLastSeen(contactLastSeen)
                        Text(lastSeenText, color = Color.Gray, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}
