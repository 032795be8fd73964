/*
 * Closes the about dialog by setting its shared visibility flag to false.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState

internal class AboutDialogDismiss(
    private val showAboutDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAboutDialog.value = false
    }
}
