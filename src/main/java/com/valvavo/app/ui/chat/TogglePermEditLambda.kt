/*
 * Callable that flips the shared permEdit state between true and false on each call.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class TogglePermEditLambda(
    private val permEdit: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        permEdit.value = !permEdit.value
    }
}
