/*
 * Applies a reaction event to a stored message, then notifies listeners. A full reactions string
 * from the event is saved as is. Without one, the user's reaction is toggled against the stored
 * list.
 */
package com.valvavo.app.data.remote

import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.model.MessageReaction
import com.valvavo.app.data.local.model.ReactionUtils

internal suspend fun ConnectionManager.handleMessageReaction(
        reactions: String?,
        messageId: String,
        emoji: String,
        userId: String,
        conversationId: String
    ) {
        val db = ValvaVoApp.getInstance().database
        if (reactions != null) {
            // Full reactions state provided - just save it
            db.messageDao().updateReactions(messageId, reactions)
        } else {
            // No state provided: toggle this emoji locally
            val message = db.messageDao().getMessageById(messageId)
            // If the message is not stored locally, nothing is written, but listeners are still
            // notified.
            if (message != null) {
                val reactionList = ReactionUtils.parseReactions(message.reactions).toMutableList()
                val existingIndex = reactionList.indexOfFirst { it.userId == userId }
                // For example, if a user already has emoji X, receiving X removes it and receiving
                // Y replaces it. A user with no reaction gets a new entry appended.
                if (existingIndex >= 0) {
                    if (reactionList[existingIndex].emoji == emoji) {
                        reactionList.removeAt(existingIndex)
                    } else {
                        reactionList[existingIndex] = reactionList[existingIndex].copy(emoji = emoji)
                    }
                } else {
                    reactionList.add(MessageReaction(emoji = emoji, userId = userId))
                }
                val newJson = ReactionUtils.serializeReactions(reactionList)
                db.messageDao().updateReactions(messageId, newJson)
            }
        }
        synchronized(listeners) {
            listeners.forEach {
                // The reactions value is passed on as received, so it is null whenever the toggle
                // path ran.
                it.onMessageReaction(messageId, conversationId, userId, emoji, reactions)
            }
        }
    }
