/*
 * Looks up the item at an index and returns its content type.
 */
package com.valvavo.app.ui.chat

class EmojiStickerFileContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
