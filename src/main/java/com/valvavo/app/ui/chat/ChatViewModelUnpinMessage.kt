package com.valvavo.app.ui.chat

suspend fun ChatViewModel.unpinMessage(conversationId: String, messageId: String? = null) {
    // Without a message id every pinned message of the conversation is unpinned
    if (messageId != null) {
        db.messageDao().setPinned(messageId, false)
    } else {
        db.messageDao().unpinAllForConversation(conversationId)
    }
    // Runs in both branches, so the conversation's pinned reference is always cleared.
    db.conversationDao().updatePinnedMessage(conversationId, null, null)
}
