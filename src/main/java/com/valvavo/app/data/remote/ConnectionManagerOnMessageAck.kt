/*
 * Applies a server acknowledgement to a stored message's status, then forwards both ids and the
 * status to listeners.
 */
package com.valvavo.app.data.remote

import com.valvavo.app.ValvaVoApp

internal suspend fun ConnectionManager.handleMessageAck(
        clientMessageId: String?,
        messageId: String,
        status: String
    ) {
        val db = ValvaVoApp.getInstance().database
        // The row is looked up by clientMessageId when present and by messageId otherwise.
        val ackId = clientMessageId ?: messageId
        db.messageDao().updateStatus(ackId, status)
        synchronized(listeners) {
            listeners.forEach { it.onMessageAck(messageId, clientMessageId, status) }
        }
    }
