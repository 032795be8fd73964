/*
 * Clears a conversation locally by deleting all its messages and blanking its last-message
 * preview, stamped with the current time, before notifying every registered listener.
 */
package com.valvavo.app.data.remote

import com.valvavo.app.ValvaVoApp

internal suspend fun ConnectionManager.handleChatCleared(conversationId: String) {
        val db = ValvaVoApp.getInstance().database
        db.messageDao().deleteAllForConversation(conversationId)
        db.conversationDao().updateLastMessage(conversationId, "", System.currentTimeMillis())
        synchronized(listeners) {
            listeners.forEach { it.onChatCleared(conversationId) }
        }
    }
