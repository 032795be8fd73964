/*
 * Handles a remote deletion by marking the stored message deleted and clearing it for everyone,
 * updating the conversation preview if needed, then notifying listeners.
 */
package com.valvavo.app.data.remote

import com.valvavo.app.ValvaVoApp

internal suspend fun ConnectionManager.handleMessageDeleted(messageId: String, conversationId: String) {
        val db = ValvaVoApp.getInstance().database
        db.messageDao().markAsDeleted(messageId)
        db.messageDao().clearMessageForEveryone(messageId)
        val messages = db.messageDao().getMessagesForConversation(conversationId)
        val lastMsg = messages.lastOrNull()
        // The preview changes only when the deleted message is the last one returned, and it keeps
        // that message's createdAt as the preview time.
        if (lastMsg != null && lastMsg.id == messageId) {
            db.conversationDao().updateLastMessage(
                conversationId, "🚫 Esta mensagem foi apagada", lastMsg.createdAt
            )
        }
        synchronized(listeners) {
            listeners.forEach { it.onMessageDeleted(messageId, conversationId) }
        }
    }
