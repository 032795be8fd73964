/*
 * Maps a list index to its item's key using the supplied function.
 */
package com.valvavo.app.ui.chat

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
