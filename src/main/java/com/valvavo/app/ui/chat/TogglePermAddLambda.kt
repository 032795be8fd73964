/*
 * Callable that flips the shared permAdd state between true and false on each call.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class TogglePermAddLambda(
    private val permAdd: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        permAdd.value = !permAdd.value
    }
}
