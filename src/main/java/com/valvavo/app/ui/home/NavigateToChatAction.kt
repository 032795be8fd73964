/*
 * Packs the conversation id, the other user's id and the display name into a no-argument
 * navigation callback.
 */
package com.valvavo.app.ui.home

import com.valvavo.app.data.local.entity.ConversationEntity

internal fun NavigateToChatAction(
    onNavigateToChat: (String, String, String) -> Unit,
    conv: ConversationEntity
): () -> Unit = {
    onNavigateToChat(conv.id, conv.otherUserId, conv.otherDisplayName)
}
