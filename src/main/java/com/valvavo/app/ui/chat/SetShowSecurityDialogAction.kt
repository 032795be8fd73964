/*
 * When invoked, sets the shared showSecurityDialog state to true and never resets it.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

class SetShowSecurityDialogAction(
    private val showSecurityDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showSecurityDialog.value = true
    }
}
