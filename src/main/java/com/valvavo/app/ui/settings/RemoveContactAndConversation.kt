package com.valvavo.app.ui.settings

import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService

/**
 * Every step swallows its own errors, so a failing step never stops the later ones.
 */
suspend fun removeContactAndConversation(
    apiService: ApiService,
    contactItem: ManageContactUiItem,
    db: AppDatabase
) {
    // 1. Remove contact
    try {
        apiService.removeContact(contactItem.userId)
    } catch (_: Exception) {
        // Still do local removal
    }

    // Also remove from local DB
    try {
        db.contactDao().deleteContact(contactItem.userId)
    } catch (_: Exception) {}

    // 2. Delete conversation
    val convId = contactItem.conversationId ?: return
    try {
        // If the delete throws, clearConversation is skipped; the local cleanup below still runs.
        apiService.deleteConversation(convId)

        // 3. Clear messages on the server
        apiService.clearConversation(convId)
    } catch (_: Exception) {
        // Server errors are ignored; local cleanup still runs
    }

    // 4. Clear messages from local DB
    try {
        db.conversationDao().deleteConversation(convId)
        db.messageDao().clearConversationMessages(convId)
    } catch (_: Exception) {}
}
