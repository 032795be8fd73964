/*
 * Saves a cropped group photo as a JPEG file in app storage, stores a base64 data URI of it on the
 * local conversation row, and sends the same string to the server. The UI is then updated on the
 * main thread. Any exception shows a toast with its message.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.util.Base64
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveGroupAvatar(
    context:              Context,
    conversationId:       String,
    croppedBitmap:        android.graphics.Bitmap,
    app:                  com.valvavo.app.ValvaVoApp,
    currentGroupAvatar:   MutableState<String?>,
    isUpdatingGroupPhoto: MutableState<Boolean>,
) {
    try {
        // Salva no storage local
        val fileName = "group_avatar_$conversationId.jpg"
        // Each conversation gets one file name, so a new photo overwrites the previous one.
        val file = java.io.File(context.filesDir, fileName)
        java.io.FileOutputStream(file).use { fos ->
            croppedBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 85, fos)
        }

        // Converte para base64 para enviar à API
        val byteArrayOS = java.io.ByteArrayOutputStream()
        // This second compression at quality 80, apart from the file's 85, produces the bytes that
        // are stored and sent.
        croppedBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, byteArrayOS)
        val base64Bytes = byteArrayOS.toByteArray()
        val base64String = "data:image/jpeg;base64," + Base64.encodeToString(
            base64Bytes, Base64.NO_WRAP
        )

        // Salva o base64 localmente (Room)
        val conv = app.database.conversationDao().getConversationById(conversationId)
        // If no cached conversation row exists, the local update is skipped but the API call still
        // runs.
        if (conv != null) {
            app.database.conversationDao().insertOrUpdate(
                conv.copy(groupAvatarUrl = base64String)
            )
        }

        // Enviar para API
        app.apiClient.apiService.updateGroup(
            conversationId,
            mapOf("avatarUrl" to base64String)
        )

        withContext(Dispatchers.Main) {
            currentGroupAvatar.value = base64String       // atualiza avatar na UI
            Toast.makeText(context, "Foto do grupo atualizada!", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "Erro ao salvar foto: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    } finally {
        // Runs after both success and failure, so the photo-updating flag is cleared either way.
        withContext(Dispatchers.Main) { isUpdatingGroupPhoto.value = false }
    }
}
