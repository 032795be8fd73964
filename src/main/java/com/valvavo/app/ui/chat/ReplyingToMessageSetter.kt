/*
 * Sets a message as the reply target, then shows the keyboard and focuses the input, in that
 * order.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.local.entity.MessageEntity

internal class ReplyingToMessageSetter(
    private val showKeyboardAndFocusInput: () -> Unit,
    private val replyingToMessage: androidx.compose.runtime.MutableState<MessageEntity?>
) : (MessageEntity) -> Unit {
    override fun invoke(message: MessageEntity) {
        replyingToMessage.value = message
        showKeyboardAndFocusInput()
    }
}
