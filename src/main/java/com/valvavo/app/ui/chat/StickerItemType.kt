package com.valvavo.app.ui.chat

// Sticker grid items carry no content type.
private object StickerItemType : Function1<String, Any?> {
    /**
     * Returning null puts all items under one default content type, so any cell can be reused for
     * any item.
     */
    override fun invoke(item: String): Any? = null
}
