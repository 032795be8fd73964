package com.valvavo.app.ui.home


/**
 * Maps an item index to the content type of the item at that index.
 */
class ItemContentTypeFunction(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Fails with the list's exception for an index out of range, and the result is whatever
        // contentType returns.
        return contentType.invoke(items[index])
    }
}
