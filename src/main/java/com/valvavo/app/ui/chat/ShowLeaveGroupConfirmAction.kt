/*
 * Callback that sets the shared leave-group confirm flag to true; repeating it leaves it true.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ShowLeaveGroupConfirmAction(
    private val showLeaveGroupConfirm: MutableState<Boolean>
) : Function0<Unit> {

    override fun invoke() { showLeaveGroupConfirm.value = true }
}
