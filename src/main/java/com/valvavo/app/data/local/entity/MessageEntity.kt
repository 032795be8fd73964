package com.valvavo.app.data.local.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One chat message. iv carries metadata ("name|size|caption", waveform, "|view_once:true"), not an
 * IV; reactions is a JSON list of MessageReaction. Times are epoch millis; 0 means none.
 */
@Entity(tableName = "messages")
data class MessageEntity(
    @PrimaryKey val id: String,
    val conversationId: String,
    val senderId: String,
    val content: String,
    val iv: String? = null,
    val messageType: String = "text",
    val replyToId: String? = null,
    val status: String,
    val isSent: Boolean = false,
    val isEdited: Boolean = false,
    val isDeleted: Boolean = false,
    val isViewOnce: Boolean = false,
    val isViewOnceOpened: Boolean = false,
    val viewOnceOpenedAt: Long = 0,
    val isPinned: Boolean = false,
    val pinnedAt: Long = 0,
    val createdAt: Long,
    val reactions: String? = null,
    val expirationTimestamp: Long = 0,
    val isEphemeral: Boolean = false,
    val mediaData: String? = null,
    val replyToContent: String? = null
) {
    // A row built or copied with status "read" is not unread; Room then loads the stored column.
    var isRead: Boolean = status == "read"
}
