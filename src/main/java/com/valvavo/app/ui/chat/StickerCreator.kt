/*
 * Builds a sticker file from a message's content. On the main thread it then either sends the file
 * through the view model and confirms with a toast, or shows a failure toast when no file was
 * produced.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.util.MediaFileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun createStickerAndSend(
    context: android.content.Context,
    msg: MessageEntity,
    viewModel: ChatViewModel,
    conversationId: String,
    otherUserId: String
) {
    // This runs on the caller's dispatcher; only the send and the toasts are moved to Main.
    val file = MediaFileManager.createStickerFromContent(context, msg.content)
    withContext(Dispatchers.Main) {
        if (file != null) {
            viewModel.sendStickerMessage(conversationId, file.absolutePath, otherUserId)
            android.widget.Toast.makeText(context, "Figurinha criada e enviada! ✨", android.widget.Toast.LENGTH_SHORT).show()
        } else {
            android.widget.Toast.makeText(context, "Não foi possível criar figurinha desta mídia", android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
