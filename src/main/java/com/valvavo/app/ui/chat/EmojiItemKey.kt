/*
 * Maps an index to key(items[index]); indices outside items throw.
 */
package com.valvavo.app.ui.chat

private class EmojiItemKey(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
