/*
 * Sends the chosen sticker through the view model for this conversation and other user, then
 * scrolls the chat to its bottom.
 */
package com.valvavo.app.ui.chat

class SendStickerAction(
    private val viewModel: ChatViewModel,
    private val conversationId: String,
    private val otherUserId: String,
    private val scrollToBottomSmoothly: () -> Unit
) : (String) -> Unit {
    override fun invoke(stickerContent: String) {
        viewModel.sendSticker(conversationId, stickerContent, otherUserId)
        scrollToBottomSmoothly()
    }
}
