package com.valvavo.app.ui.chat

import kotlinx.coroutines.CancellationException

suspend fun ChatViewModel.deleteMessage(messageId: String, conversationId: String, target: String, deleteForEveryone: Boolean) {
    // Deleting only for this device removes the row outright, with no preview update, peer notice
    // or server call.
    if (!deleteForEveryone) {
        db.messageDao().deletePermanently(messageId)
        return
    }

    // 1. SQLite Mutation (Soft Delete)
    db.messageDao().softDeleteMessage(messageId)

    // 1.5 Preview Sync
    val latest = db.messageDao().getMessagesForConversation(conversationId).lastOrNull()
    // An empty conversation gives null here, leaving the preview untouched.
    if (latest != null && latest.id == messageId) {
        // If the soft-deleted message is the absolute latest message in the conversation,
        // update the sidebar preview to explicitly show it was deleted.
        db.conversationDao().updateLastMessage(
            conversationId,
            "🚫 Esta mensagem foi apagada",
            latest.createdAt
        )
    }

    // 2. Notify the other side over the chat connection
    connectionManager.client.sendDeleteMessage(messageId, conversationId, target)

    // 3. Delete on the server; a failure is shown in the chat's error banner
    try {
        // A failure here keeps the local soft delete and the notice already sent.
        apiService.deleteMessage(messageId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onChatError("DELETE_FAILED", "Não foi possível apagar a mensagem no servidor.", null)
    }
}
