package com.valvavo.app.ui.chat

import com.valvavo.app.ValvaVoApp

/**
 * Both keys carry the same id; any exception is swallowed, so callers get no failure signal.
 */
internal suspend fun blockOtherUser(app: ValvaVoApp, otherUserId: String) {
    try {
        app.apiClient.apiService.blockUser(
            mapOf("blockedUserId" to otherUserId, "targetUserId" to otherUserId)
        )
    } catch (e: Exception) {
        // Falhas de rede são ignoradas
    }
}
