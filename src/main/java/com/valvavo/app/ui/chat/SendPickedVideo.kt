/*
 * Sends a picked video as a chat media message by checking its size, copying it to a local file
 * through MediaFileManager, encoding it as a base64 data URI and handing path, size and data to
 * ChatViewModel.sendMediaMessage. Any exception is only logged.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.valvavo.app.util.MediaFileManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun sendPickedVideo(
    scope: CoroutineScope,
    context: Context,
    uri: Uri,
    viewModel: ChatViewModel,
    conversationId: String,
    otherUserId: String,
) {
    try {
        val (fileName, fileSize) = getFileNameAndSize(context, uri)
        // Videos larger than 8 MB are rejected
        val maxFileSize = 8L * 1024 * 1024
        if (fileSize > maxFileSize) {
            // The toast is launched on Main in the given scope, and return skips sending.
            scope.launch(Dispatchers.Main) { showVideoSizeToast(context) }
            return
        }
        val stream = context.contentResolver.openInputStream(uri)
        // A null stream sends nothing and shows no message.
        if (stream != null) {
            val file = stream.use { MediaFileManager.saveStreamToLocalFile(context, it, fileName) }
            val mimeType = "video/mp4"
            // The whole file is read into memory, and the MIME prefix is always video/mp4.
            val base64Data = "data:$mimeType;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
            viewModel.sendMediaMessage(conversationId, file.absolutePath, "video", null, fileName, file.length(), otherUserId, base64Data)
        }
    } catch (e: Exception) {
        Log.e("ChatScreen", "Erro ao enviar vídeo", e)
    }
}
