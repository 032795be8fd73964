/*
 * Callback that sets the shared block-confirm dialog flag to true; repeating it leaves it true.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ShowBlockConfirmAction(
    private val showBlockConfirmDialog: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() { showBlockConfirmDialog.value = true }
}
