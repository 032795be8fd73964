/*
 * Click callback that passes the message's senderId to onSenderClick and does nothing when that
 * handler is null.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.local.entity.MessageEntity

internal class MessageBubbleSenderClick(
    private val onSenderClick: ((String) -> Unit)?,
    private val message: MessageEntity,
) : () -> Unit {
    override fun invoke() {
        onSenderClick?.invoke(message.senderId)
    }
}
