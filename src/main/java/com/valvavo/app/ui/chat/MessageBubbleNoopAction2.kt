/*
 * Callback that does nothing, for places that need a no-argument action.
 */
package com.valvavo.app.ui.chat

private object MessageBubbleNoopAction2 : () -> Unit {
    override fun invoke() = Unit
}
