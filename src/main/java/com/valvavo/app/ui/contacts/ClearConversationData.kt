/*
 * Deletes a contact from the local database and, if a conversation with that user exists, deletes
 * that conversation and its messages.
 */
package com.valvavo.app.ui.contacts

import com.valvavo.app.data.local.AppDatabase

internal suspend fun clearConversationData(db: AppDatabase, toDel: ContactUiModel) {
    db.contactDao().deleteContact(toDel.userId)
    val conv = db.conversationDao().getConversationByUserId(toDel.userId)
    if (conv != null) {
        db.conversationDao().deleteConversation(conv.id)
        db.messageDao().clearConversationMessages(conv.id)
    }
}
