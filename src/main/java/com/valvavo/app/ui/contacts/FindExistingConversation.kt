/*
 * Looks up a stored conversation for one user id through the conversation DAO.
 */
package com.valvavo.app.ui.contacts

import com.valvavo.app.data.local.AppDatabase

suspend fun findExistingConversation(db: AppDatabase, targetUserId: String) =
    db.conversationDao().getConversationByUserId(targetUserId)
