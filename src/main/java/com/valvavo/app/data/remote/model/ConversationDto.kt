/*
 * Carries one conversation's pin, archive, mute and group flags, display title and avatar,
 * optional other user and last message, and unread count.
 */
package com.valvavo.app.data.remote.model

import com.google.gson.annotations.SerializedName

data class ConversationDto(
    val conversationId: String,
    val isPinned: Boolean = false,
    val isArchived: Boolean = false,
    val isMuted: Boolean = false,
    val isGroup: Boolean = false,
    val title: String? = null,
    val avatarUrl: String? = null,
    val otherUser: UserDto? = null,
    val lastMessage: MessageDto? = null,
    val unreadCount: Int = 0,
    val updatedAt: String? = null,
    @SerializedName(value = "adminOnlyMessage", alternate = ["admin_only_message"])
    val adminOnlyMessage: Boolean? = false,
    @SerializedName(value = "adminOnlyEditInfo", alternate = ["admin_only_edit_info"])
    val adminOnlyEditInfo: Boolean? = false,
    @SerializedName(value = "adminOnlyAddMembers", alternate = ["admin_only_add_members"])
    val adminOnlyAddMembers: Boolean? = false,
)
