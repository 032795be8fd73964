package com.valvavo.app.ui.chat

import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto

internal suspend fun createConversation(
    app: ValvaVoApp,
    member: GroupMemberDto,
) {
    // Returns normally even when the request throws; the response is discarded.
    try {
        app.apiClient.apiService.getOrCreateConversation(
            mapOf("otherUserId" to member.id),
        )
    } catch (_: Exception) {
        // Failures are silently ignored.
    }
}
