/*
 * Adapts an item-based contentType lambda to index lookups over items.
 */
package com.valvavo.app.ui.home

class MusicPickerTrackContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override operator fun invoke(pos: Int) = contentType(items[pos])
}
