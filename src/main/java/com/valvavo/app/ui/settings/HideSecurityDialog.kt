/*
 * Closes the security dialog by setting its shared visibility flag to false when invoked.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState

class HideSecurityDialog(private val showSecurityDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSecurityDialog.value = false
    }
}
