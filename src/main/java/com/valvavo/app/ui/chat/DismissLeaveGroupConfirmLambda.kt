/*
 * Callable that sets the leave-group confirmation state to false, closing it without running any
 * leave action.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissLeaveGroupConfirmLambda(
    private val showLeaveGroupConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLeaveGroupConfirm.value = false
    }
}
