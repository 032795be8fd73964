/*
 * Turns a per-conversation content-type function into an index-based one that looks up items[i].
 */
package com.valvavo.app.ui.home

import com.valvavo.app.data.local.entity.ConversationEntity

private val ItemContentTypeAt: (contentType: (conv: ConversationEntity) -> Any?, items: List<ConversationEntity>) -> (i: Int) -> Any? =
    { contentType, items -> { i -> contentType(items[i]) } }
