package com.valvavo.app.ui.chat

import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto

internal suspend fun createConversation(
    app: ValvaVoApp,
    member: GroupMemberDto,
) {
    // Returns normally even when the request throws; a new conversation is stored locally.
    try {
        app.apiClient.apiService.getOrCreateConversation(
            mapOf("otherUserId" to member.id),
        ).body()?.takeIf { app.database.conversationDao().getConversationById(it.conversationId) == null }?.let { com.valvavo.app.ui.contacts.insertConversation(app.database, it, member.id, member.username, member.displayName, member.avatarUrl) }
    } catch (_: Exception) {
        // Failures are silently ignored.
    }
}
