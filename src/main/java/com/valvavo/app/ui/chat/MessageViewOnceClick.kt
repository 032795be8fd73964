/*
 * Builds a click handler that hands the message to its callback.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.local.entity.MessageEntity

internal fun messageViewOnceClick(onViewOnceClick: (MessageEntity) -> Unit, message: MessageEntity) = { onViewOnceClick(message) }
