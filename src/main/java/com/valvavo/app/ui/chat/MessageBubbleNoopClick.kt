/*
 * Message click callback that ignores its message and does nothing, for use as a placeholder
 * handler.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.local.entity.MessageEntity

private object MessageBubbleNoopClick : (MessageEntity) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") message: MessageEntity) = Unit
}
