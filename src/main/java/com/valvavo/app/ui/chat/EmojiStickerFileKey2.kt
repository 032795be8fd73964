/*
 * Returns the key computed for the item at an index.
 */
package com.valvavo.app.ui.chat

class EmojiStickerFileKey2(
    private val key: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = key(items[index])
}
