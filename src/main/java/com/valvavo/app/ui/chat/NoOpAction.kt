/*
 * File-private function object whose invoke does nothing when called.
 */
package com.valvavo.app.ui.chat

private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
