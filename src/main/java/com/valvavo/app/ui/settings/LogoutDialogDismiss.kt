/*
 * Closes the logout confirmation dialog by setting its shared visibility flag to false.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState

internal class LogoutDialogDismiss(
    private val showLogoutDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = false
    }
}
