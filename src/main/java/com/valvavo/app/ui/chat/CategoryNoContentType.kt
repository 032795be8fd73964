/*
 * Index-based content-type function that returns null for every index.
 */
package com.valvavo.app.ui.chat

private object CategoryNoContentType : Function1<Int, Nothing?> {
    override fun invoke(index: Int): Nothing? = null
}
