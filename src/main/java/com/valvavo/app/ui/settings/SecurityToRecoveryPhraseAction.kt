/*
 * Moves from the security dialog to the recovery-phrase dialog by hiding the first and showing the
 * second.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState

internal class SecurityToRecoveryPhraseAction(
    private val showSecurityDialog: MutableState<Boolean>,
    private val showRecoveryPhraseDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSecurityDialog.value = false; showRecoveryPhraseDialog.value = true
    }
}
