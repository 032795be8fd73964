/*
 * Maps a list index to the content type that contentType derives from the item there.
 */
package com.valvavo.app.ui.contacts


internal class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<ContactUiModel>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
