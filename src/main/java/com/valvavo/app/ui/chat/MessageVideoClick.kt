/*
 * Builds a click handler that passes the whole message on.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.local.entity.MessageEntity

internal fun messageVideoClick(onVideoClick: (MessageEntity) -> Unit, message: MessageEntity) = { onVideoClick(message) }
