/*
 * Switches from the privacy dialog to the blocked-users dialog by hiding the first and showing the
 * second.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState

internal class OpenBlockedUsersAction(
    private val showPrivacyDialog: MutableState<Boolean>,
    private val showBlockedDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showPrivacyDialog.value = false; showBlockedDialog.value = true
    }
}
