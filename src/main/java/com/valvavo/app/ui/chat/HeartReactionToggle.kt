/*
 * Passes a message's id with a heart emoji to the view model's reaction toggle.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.local.entity.MessageEntity

internal class HeartReactionToggle(
    private val viewModel: ChatViewModel
) : (MessageEntity) -> Unit {
    override fun invoke(message: MessageEntity) {
        viewModel.toggleReaction(message.id, "❤️")
    }
}
