/*
 * Callable that flips the shared permMsg state between true and false on each call.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class TogglePermMsgLambda(
    private val permMsg: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        permMsg.value = !permMsg.value
    }
}
