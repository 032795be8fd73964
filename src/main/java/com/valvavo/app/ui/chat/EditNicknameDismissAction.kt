/*
 * Hides the nickname edit dialog by clearing its shared visibility state when invoked.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class EditNicknameDismissAction(
    private val showEditNicknameDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() { showEditNicknameDialog.value = false }
}
