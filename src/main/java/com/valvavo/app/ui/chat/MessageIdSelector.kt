/*
 * Singleton function object that maps a message to its id.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.local.entity.MessageEntity

internal object MessageIdSelector : Function1<MessageEntity, String> {
    override fun invoke(message: MessageEntity): String = message.id
}
