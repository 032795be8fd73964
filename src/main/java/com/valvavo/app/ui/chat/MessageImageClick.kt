/*
 * Builds a click handler that passes the message's content to its callback.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.local.entity.MessageEntity

internal fun messageImageClick(onImageClick: (String) -> Unit, message: MessageEntity) = { onImageClick(message.content) }
