package com.valvavo.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One chat in the list. The other* fields describe the other user of a direct chat; groups use
 * groupTitle and groupAvatarUrl. lastMessageContent is the display-ready preview.
 */
@Entity(tableName = "conversations")
data class ConversationEntity(
    @PrimaryKey val id: String,
    val otherUserId: String,
    val otherUsername: String,
    val otherDisplayName: String,
    val otherAvatarUrl: String? = null,
    val otherPublicKey: String? = null,
    val lastMessageContent: String? = null,
    val lastMessageAt: Long,
    val otherStatusMessage: String? = null,
    val unreadCount: Int = 0,
    val isMuted: Boolean = false,
    val isPinned: Boolean = false,
    val isArchived: Boolean = false,
    val isGroup: Boolean = false,
    val groupTitle: String? = null,
    val groupAvatarUrl: String? = null,
    val adminOnlyMessage: Boolean = false,
    val adminOnlyEditInfo: Boolean = false,
    val adminOnlyAddMembers: Boolean = false,
    val pinnedMessageId: String? = null,
    val pinnedMessageSnippet: String? = null
)
