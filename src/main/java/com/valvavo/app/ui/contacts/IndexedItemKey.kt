/*
 * Maps a LazyColumn item index to the key of items[index].
 */
package com.valvavo.app.ui.contacts

class IndexedItemKey(private val key: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
