/*
 * Returns the non-null key computed for the item at an index.
 */
package com.valvavo.app.ui.chat

class EmojiStickerGifKey(
    private val key: (Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override operator fun invoke(index: Int) = key(items[index])
}
