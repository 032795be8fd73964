package com.valvavo.app.ui.chat

suspend fun publishBase64Status(
    b64: String,
    app: com.valvavo.app.ValvaVoApp,
    prefs: com.valvavo.app.data.local.PreferencesManager,
    context: android.content.Context
) {
    try {
        // A local image file is read and encoded; otherwise any data-URI header up to the first
        // comma is dropped. The payload is always labelled JPEG, whatever its real format.
        val rawBase64 = com.valvavo.app.util.MediaFileManager.getLocalFile(b64)?.let { android.util.Base64.encodeToString(it.readBytes(), android.util.Base64.NO_WRAP) }
            ?: if (b64.contains(",")) b64.substringAfter(",") else b64
        val finalBase64 = "data:image/jpeg;base64,$rawBase64"

        val response = app.apiClient.apiService.createStatus(
            mapOf(
                "contentType" to "image",
                "content" to finalBase64,
                "caption" to "",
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
        throw e
    } catch (e: Exception) {
        // Any other exception from the request ends in a toast rather than propagating.
        android.widget.Toast.makeText(context, "Erro: ${e.message}", android.widget.Toast.LENGTH_SHORT).show()
    }
}
