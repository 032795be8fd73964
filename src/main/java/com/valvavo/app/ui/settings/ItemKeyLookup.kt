/*
 * Turns an index into a key by applying key to items[i].
 */
package com.valvavo.app.ui.settings

private class ItemKeyLookup(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int) = key(items[i])
}
