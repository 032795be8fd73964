package com.valvavo.app.ui.chat

import com.valvavo.app.ValvaVoApp
import kotlinx.coroutines.CancellationException

/**
 * Both keys carry the same id; returns whether the server accepted the block.
 */
internal suspend fun blockOtherUser(app: ValvaVoApp, otherUserId: String): Boolean {
    try {
        return app.apiClient.apiService.blockUser(
            mapOf("blockedUserId" to otherUserId, "targetUserId" to otherUserId)
        ).isSuccessful
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Falhas de rede contam como bloqueio não feito
        return false
    }
}
