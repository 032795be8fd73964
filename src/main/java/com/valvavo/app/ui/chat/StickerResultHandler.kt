/*
 * Sends an already created sticker file through the view model, or shows a failure toast. In
 * either case viewingImageBase64 is then cleared. Unlike createStickerAndSend, this switches no
 * dispatcher and runs entirely in the caller's context.
 */
package com.valvavo.app.ui.chat

internal suspend fun handleStickerResult(
    stickerFile: java.io.File?,
    viewModel: ChatViewModel,
    conversationId: String,
    otherUserId: String,
    context: android.content.Context,
    viewingImageBase64: androidx.compose.runtime.MutableState<String?>
) {
    if (stickerFile != null) {
        viewModel.sendStickerMessage(conversationId, stickerFile.absolutePath, otherUserId)
        android.widget.Toast.makeText(context, "Figurinha criada e enviada! ✨", android.widget.Toast.LENGTH_SHORT).show()
    } else {
        android.widget.Toast.makeText(context, "Não foi possível criar figurinha", android.widget.Toast.LENGTH_SHORT).show()
    }
    viewingImageBase64.value = null
}
