/*
 * A key function that ignores its item and always returns null.
 */
package com.valvavo.app.ui.settings

private object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?) = null
}
