/*
 * Publishes a chat message's image or video as a status through the API's createStatus call and
 * reports the outcome with a toast. The message content becomes bare base64 and is wrapped in a
 * data URI picked by the message type. It is sent along with a caption and the user's avatar and
 * display name taken from preferences.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.local.entity.MessageEntity

internal suspend fun publishFlashStatus(
    msg: MessageEntity,
    app: com.valvavo.app.ValvaVoApp,
    prefs: com.valvavo.app.data.local.PreferencesManager,
    context: android.content.Context
) {
    try {
        val isVideo = msg.messageType == "video"
        // A local file (how received and sent media are stored) is read and encoded. Otherwise any
        // data-URI header is stripped, so "data:image/png;base64,AAA" becomes "AAA"; content
        // without a comma is sent whole.
        val rawBase64 = com.valvavo.app.util.MediaFileManager.getLocalFile(msg.content)?.let { android.util.Base64.encodeToString(it.readBytes(), android.util.Base64.NO_WRAP) }
            ?: if (msg.content.contains(",")) msg.content.substringAfter(",") else msg.content
        val finalBase64 = if (isVideo) "data:video/mp4;base64,$rawBase64" else "data:image/jpeg;base64,$rawBase64"

        // The caption is the third "|"-separated field of msg.iv, so "a|b|hello" gives "hello". A
        // null iv, or one with fewer than three fields, gives an empty caption. The display name
        // falls back from display name to username to a fixed default.
        val response = app.apiClient.apiService.createStatus(
            mapOf(
                "contentType" to if (isVideo) "video" else "image",
                "content" to finalBase64,
                "caption" to (msg.iv?.split("|")?.getOrNull(2) ?: ""),
                "avatarUrl" to (prefs.userAvatarUrl ?: ""),
                "displayName" to (prefs.currentDisplayName ?: prefs.currentUsername ?: "Usuário")
            )
        )
        if (response.isSuccessful) {
            android.widget.Toast.makeText(context, "Publicado no Flash! ⚡", android.widget.Toast.LENGTH_SHORT).show()
        } else {
            android.widget.Toast.makeText(context, "Erro ao publicar no Flash", android.widget.Toast.LENGTH_SHORT).show()
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        // Cancellation is rethrown so the coroutine still stops; the generic catch below would
        // otherwise swallow it.
        throw e
    } catch (e: Exception) {
        android.widget.Toast.makeText(context, "Erro ao publicar no Flash: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
    }
}
