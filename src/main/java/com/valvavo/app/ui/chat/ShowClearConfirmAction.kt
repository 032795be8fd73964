/*
 * Callback that sets the shared clear-confirm dialog flag to true; repeating it leaves it true.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ShowClearConfirmAction(
    private val showClearConfirmDialog: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() { showClearConfirmDialog.value = true }
}
