/*
 * Marks all outgoing messages in a conversation as read, then tells each registered listener which
 * user read it.
 */
package com.valvavo.app.data.remote

import com.valvavo.app.ValvaVoApp

internal suspend fun ConnectionManager.handleConversationRead(conversationId: String, userId: String) {
        val db = ValvaVoApp.getInstance().database
        db.messageDao().markAllOutgoingAsRead(conversationId)
        synchronized(listeners) {
            listeners.forEach { it.onConversationRead(conversationId, userId) }
        }
    }
