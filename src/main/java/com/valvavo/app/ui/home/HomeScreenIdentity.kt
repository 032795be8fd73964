/*
 * Maps each String to itself, typed as a function that returns Any.
 */
package com.valvavo.app.ui.home

private object HomeScreenIdentity : Function1<String, Any> {
    override fun invoke(it: String): Any = it
}
