/*
 * Applies a receipt to stored messages. The named message takes the new status, a "read" status
 * also marks earlier outgoing messages in its conversation, and then each registered listener is
 * notified while holding the listeners lock.
 */
package com.valvavo.app.data.remote

import com.valvavo.app.ValvaVoApp

internal suspend fun ConnectionManager.handleMessageReceipt(messageId: String, status: String, userId: String) {
    val db = ValvaVoApp.instance.database
    db.messageDao().updateStatus(messageId, status)
    if (status == "read") {
        // A read receipt also covers every earlier outgoing message in the conversation
        val lastReadMsg = db.messageDao().getMessageById(messageId)
        if (lastReadMsg != null) {
            db.messageDao().markOutgoingAsReadUpTo(lastReadMsg.conversationId, lastReadMsg.createdAt)
        }
    }
    synchronized(listeners) {
        listeners.forEach { it.onMessageReceipt(messageId, status, userId) }
    }
}
