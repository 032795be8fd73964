package com.valvavo.app.ui.chat

// Default per-item lambda that yields no value.
object EmojiStickerFileNoKey : (Any?) -> Any? {
    /**
     * Returning null for key or content type leaves the grid to fall back to its own defaults.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
