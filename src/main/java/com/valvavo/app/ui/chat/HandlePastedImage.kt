/*
 * Sends a pasted image as a chat photo from a background coroutine. The image is loaded through
 * MediaFileManager, JPEG-encoded, stored as a local file and also wrapped in a base64 data URL.
 * Both the local path and the data URL go to viewModel.sendMediaMessage, and every outcome ends in
 * a toast on Main.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.valvavo.app.util.MediaFileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayOutputStream

/** Imagem colada (teclado ou área de transferência): corrige/reduz a 1280px, JPEG 80 e envia. */
internal fun handlePastedImage(
    scope: CoroutineScope,
    context: Context,
    viewModel: ChatViewModel,
    conversationId: String,
    otherUserId: String,
    uri: Uri
) {
    scope.launch(Dispatchers.IO) {
        try {
            val bitmap = MediaFileManager.loadGalleryImageCorrected(context, uri, targetWidth = 1280)
            // A null bitmap means the image could not be loaded, so the failure toast is shown
            // instead of sending.
            if (bitmap == null) {
                withContext(Dispatchers.Main) { showPastedImageFailedToast(context) }
                return@launch
            }
            val byteOut = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteOut)
            val bytes = byteOut.toByteArray()
            // The file name carries the current time in millis, so repeated pastes get distinct
            // names. The same bytes back both the local file and the network payload.
            val cacheFile = MediaFileManager.saveBytesToLocalFile(context, bytes, "pasted_${System.currentTimeMillis()}.jpg")
            // NO_WRAP keeps the base64 on one line, so the data URL has no line breaks.
            val dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
            // The local path becomes the message content and dataUrl goes as networkPayload; the
            // call is made from the IO coroutine.
            viewModel.sendMediaMessage(conversationId, cacheFile.absolutePath, "image", targetUserId = otherUserId, networkPayload = dataUrl)
            withContext(Dispatchers.Main) { showPastedImageSentToast(context) }
        } catch (e: Exception) {
            // Any failure in decoding, compressing, saving or sending is logged and shown as the
            // failure toast.
            Log.e("ChatScreen", "Erro ao enviar imagem colada", e)
            withContext(Dispatchers.Main) { showPastedImageFailedToast(context) }
        }
    }
}
