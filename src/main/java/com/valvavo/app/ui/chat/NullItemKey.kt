/*
 * A key function that returns null for any item it is given.
 */
package com.valvavo.app.ui.chat

private object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
