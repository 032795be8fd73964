package com.valvavo.app.ui.chat

import com.valvavo.app.ValvaVoApp

/**
 * Same request shape as blockOtherUser; exceptions are swallowed and not reported.
 */
internal suspend fun blockTarget(app: ValvaVoApp, targetId: String) {
    try {
        app.apiClient.apiService.blockUser(
            mapOf("blockedUserId" to targetId, "targetUserId" to targetId)
        )
    } catch (e: Exception) {
        // Falhas de rede são ignoradas
    }
}
