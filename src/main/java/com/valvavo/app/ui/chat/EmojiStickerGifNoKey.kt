package com.valvavo.app.ui.chat

// Default per-item lambda that yields no value.
object EmojiStickerGifNoKey : (Any?) -> Any? {
    /**
     * Returning null leaves the grid to use its own default key or content type.
     */
    override operator fun invoke(item: Any?): Nothing? = null
}
