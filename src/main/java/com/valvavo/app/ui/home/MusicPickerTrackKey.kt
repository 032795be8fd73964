/*
 * Adapts an item-based key lambda to index lookups over items.
 */
package com.valvavo.app.ui.home

class MusicPickerTrackKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override operator fun invoke(pos: Int) = key(items[pos])
}
