/*
 * Confirms leaving a group: it first sets the confirmation state to false, then runs the supplied
 * leave callback.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class LeaveGroupConfirmLambda(
    private val onLeaveGroup: () -> Unit,
    private val showLeaveGroupConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLeaveGroupConfirm.value = false
        onLeaveGroup()
    }
}
