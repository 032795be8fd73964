/*
 * Sends a gallery photo. It is loaded through loadGalleryImageCorrected with a 1280 target width,
 * recompressed as JPEG at quality 80, and written to a timestamp-named cache file. It is then sent
 * as an image data URL with that path. A null bitmap means nothing is sent, and exceptions are
 * only logged.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.valvavo.app.util.MediaFileManager
import java.io.ByteArrayOutputStream

// Carrega a imagem corrigida (1280px) e comprime em JPEG com qualidade 80

fun sendPickedPhoto(context: Context, uri: Uri, viewModel: ChatViewModel, conversationId: String, otherUserId: String) {
    try {
        val optimizedBitmap = MediaFileManager.loadGalleryImageCorrected(context, uri, targetWidth = 1280)
        if (optimizedBitmap != null) {
            val byteOut = ByteArrayOutputStream()
            optimizedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteOut)
            val compressedBytes = byteOut.toByteArray()
            
            val cacheFile = MediaFileManager.saveBytesToLocalFile(context, compressedBytes, "photo_${System.currentTimeMillis()}.jpg")
            // The same compressed bytes feed both the cache file and the base64 payload, so the
            // local copy and the sent image match.
            val b64 = Base64.encodeToString(compressedBytes, Base64.NO_WRAP)
            val dataUrl = "data:image/jpeg;base64,$b64"
            viewModel.sendMediaMessage(conversationId, cacheFile.absolutePath, "image", targetUserId = otherUserId, networkPayload = dataUrl)
        }
    } catch (e: Exception) { Log.e("ChatScreen", "Erro ao enviar foto", e) }
}
