/*
 * Gives no content type for any item, always returning null.
 */
package com.valvavo.app.ui.home

object HomeScreenNoContentType : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
