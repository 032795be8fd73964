/*
 * Maps a conversation to its id, typed as Any for generic callers.
 */
package com.valvavo.app.ui.home

import com.valvavo.app.data.local.entity.ConversationEntity

internal val ConversationIdSelector: (ConversationEntity) -> Any =
    { conv -> conv.id }
