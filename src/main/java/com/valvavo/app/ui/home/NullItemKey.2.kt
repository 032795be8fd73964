package com.valvavo.app.ui.home

import com.valvavo.app.data.local.entity.ConversationEntity

/**
 * Returning null as the key lets the list fall back to position-based identity.
 */
private val NullItemKey: (ConversationEntity) -> Any? =
    { null }
