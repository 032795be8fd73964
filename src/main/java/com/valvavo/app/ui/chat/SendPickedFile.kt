/*
 * Sends a picked document. Name and size are read from the URI, and files over 8 MB get a toast on
 * Main and are skipped. Other files are cached locally and sent as a generic octet-stream data URL
 * together with the cache path, name and size.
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

// Limite: 8MB

fun CoroutineScope.sendPickedFile(context: Context, uri: Uri, viewModel: ChatViewModel, conversationId: String, otherUserId: String) {
    try {
        val metadata = getFileNameAndSize(context, uri)
        val fileName = metadata.first
        val fileSize = metadata.second
        if (fileSize > 8 * 1024 * 1024) {
            launch(Dispatchers.Main) { showFileTooLargeToast(context) }
            return
        }
        // A null stream ends the call silently, with no toast.
        val inputStream = context.contentResolver.openInputStream(uri) ?: return
        val cacheFile = inputStream.use { MediaFileManager.saveStreamToLocalFile(context, it, fileName) }
        
        val bytes = cacheFile.readBytes()
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        val dataUrl = "data:application/octet-stream;base64,$b64"
        // fileSize comes from the cached copy's length, not from the size read earlier from the
        // URI metadata.
        viewModel.sendMediaMessage(conversationId, cacheFile.absolutePath, "file", fileName = fileName, fileSize = cacheFile.length(), targetUserId = otherUserId, networkPayload = dataUrl)
    } catch (e: Exception) { Log.e("ChatScreen", "Erro ao enviar arquivo", e) }
}
