/*
 * Creates a sticker file from base64 content in the calling coroutine's context, then hands the
 * result to handleStickerResult on the main thread.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.util.MediaFileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Cria o arquivo do adesivo e o envia pela thread principal

suspend fun createStickerAndSend(context: Context, b64: String, viewModel: ChatViewModel, conversationId: String, otherUserId: String, viewingImageBase64: MutableState<String?>) {
    val stickerFile = MediaFileManager.createStickerFromContent(context, b64)
    // File creation above stays on the caller's dispatcher; only the result handling moves to
    // Main.
    withContext(Dispatchers.Main) {
        handleStickerResult(stickerFile, viewModel, conversationId, otherUserId, context, viewingImageBase64)
    }
}
