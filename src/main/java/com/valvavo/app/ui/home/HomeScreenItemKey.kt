/*
 * Turns a key function for single items into a key lookup by list index.
 */
package com.valvavo.app.ui.home

private class HomeScreenItemKey(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
