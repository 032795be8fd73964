/*
 * Key selector that ignores its item and always returns null.
 */
package com.valvavo.app.ui.home


object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
