/*
 * Puts the given message into the viewed-video Compose state, replacing any message held before.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.local.entity.MessageEntity

internal class ViewingVideoSetter(
    private val viewingVideoMessage: androidx.compose.runtime.MutableState<MessageEntity?>
) : (MessageEntity) -> Unit {
    override fun invoke(message: MessageEntity) {
        viewingVideoMessage.value = message
    }
}
