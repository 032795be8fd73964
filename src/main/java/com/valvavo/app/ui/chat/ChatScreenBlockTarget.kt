package com.valvavo.app.ui.chat

import com.valvavo.app.ValvaVoApp
import kotlinx.coroutines.CancellationException

/**
 * Same request shape as blockOtherUser; returns whether the server accepted the block.
 */
internal suspend fun blockTarget(app: ValvaVoApp, targetId: String): Boolean {
    try {
        return app.apiClient.apiService.blockUser(
            mapOf("blockedUserId" to targetId, "targetUserId" to targetId)
        ).isSuccessful
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Falhas de rede contam como bloqueio não feito
        return false
    }
}
