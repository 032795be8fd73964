/*
 * Turns a content-type function for single items into a lookup by list index that reads from a
 * fixed list.
 */
package com.valvavo.app.ui.home

private class HomeScreenItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
