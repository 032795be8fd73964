/*
 * Saves an image message to the gallery, or opens any other media message as a file whose MIME
 * type comes from the message type. Images are first decoded and orientation-corrected. If
 * decoding yields null, nothing is saved and no toast is shown. Failures other than cancellation
 * end in a toast on the main thread.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.util.MediaFileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openMediaOrSave(msg: MessageEntity, context: android.content.Context) {
    try {
        if (msg.messageType == "image") {
            // Para imagens, decodifica o bitmap e salva na galeria
            val orientedBmp = MediaFileManager.decodeAndCorrectBitmap(context, msg.content)
            if (orientedBmp != null) {
                saveBitmapToGallery(context, orientedBmp)
            }
        } else {
            // Parse the IV structure for the filename
            val parts = msg.iv?.split("|") ?: emptyList()
            // The first "|" field of iv names the file. A blank or missing field becomes "midia_"
            // plus the current epoch milliseconds.
            val realFileName = parts.getOrNull(0)?.takeIf { it.isNotBlank() } ?: "midia_${System.currentTimeMillis()}"

            val mimeType = when (msg.messageType) {
                "video" -> "video/mp4"
                "audio" -> "audio/mp4"
                else -> "application/octet-stream"
            }

            openMediaFile(context, msg.content, realFileName, mimeType)
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { android.widget.Toast.makeText(context, "Erro ao salvar mídia: ${e.message}", android.widget.Toast.LENGTH_SHORT).show() }
    }
}
