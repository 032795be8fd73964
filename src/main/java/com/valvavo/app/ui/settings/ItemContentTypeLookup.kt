/*
 * Turns an index into a content type by applying contentType to items[i].
 */
package com.valvavo.app.ui.settings

private class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
