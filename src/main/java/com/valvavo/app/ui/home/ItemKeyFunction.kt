package com.valvavo.app.ui.home


/**
 * Maps an item index to the key of the item at that index.
 */
class ItemKeyFunction(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Throws IndexOutOfBoundsException when the index is outside the items list.
        return key.invoke(items[index])
    }
}
