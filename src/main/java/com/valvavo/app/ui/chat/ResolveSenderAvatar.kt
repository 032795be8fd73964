/*
 * Fetches a sender's user profile and stores its avatar URL in a map shared with the caller, doing
 * the write on the main thread.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.ValvaVoApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resolveSenderAvatar(
    app: ValvaVoApp,
    senderId: String,
    resolvedSenderAvatars: MutableMap<String, String?>
) {
    try {
        val response = app.apiClient.apiService.getUserProfile(senderId)
        val body = response.body()
        // A failed response, null body or thrown exception leaves the map unchanged.
        if (response.isSuccessful && body != null) withContext(Dispatchers.Main) {
            storeSenderAvatar(resolvedSenderAvatars, senderId, body)
        }
    } catch (_: Exception) {}
}
