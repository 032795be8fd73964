/*
 * Stores a message in a shared Compose state as the action target, replacing any earlier one.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.local.entity.MessageEntity

internal class MessageActionTargetSetter(
    private val messageActionTarget: androidx.compose.runtime.MutableState<MessageEntity?>
) : (MessageEntity) -> Unit {
    override fun invoke(message: MessageEntity) {
        messageActionTarget.value = message
    }
}
