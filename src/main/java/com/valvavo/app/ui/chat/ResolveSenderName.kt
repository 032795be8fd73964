/*
 * Fetches a sender's profile and stores a display label for them in a shared map, doing the write
 * on the main thread.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.ValvaVoApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resolveSenderName(
    app: ValvaVoApp,
    senderId: String,
    resolvedUserNames: MutableMap<String, String>
) {
    try {
        val response = app.apiClient.apiService.getUserProfile(senderId)
        val body = response.body()
        if (response.isSuccessful && body != null) {
            // A null or blank display name falls back to the username, so displayName "  " with
            // username "u1" stores "u1".
            val resolved = body.displayName?.takeIf { it.isNotBlank() } ?: body.username
            withContext(Dispatchers.Main) { storeSenderName(resolvedUserNames, senderId, resolved) }
        }
    } catch (_: Exception) {}
}
