package com.valvavo.app.ui.contacts


/**
 * Maps a list index to the key that key derives from the item there.
 */
internal class ItemKeyLambda(
    private val key: (ContactUiModel) -> Any,
    private val items: List<ContactUiModel>
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any = key(items[i])
}
