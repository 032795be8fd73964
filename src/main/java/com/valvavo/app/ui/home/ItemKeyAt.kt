/*
 * Turns a per-conversation key function into an index lookup over items.
 */
package com.valvavo.app.ui.home

import com.valvavo.app.data.local.entity.ConversationEntity

private val ItemKeyAt: (key: (conv: ConversationEntity) -> Any?, items: List<ConversationEntity>) -> (i: Int) -> Any? =
    { key, items -> { i -> key(items[i]) } }
