/*
 * Maps an index to contentType(items[index]); indices outside items throw.
 */
package com.valvavo.app.ui.chat

private class EmojiContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
