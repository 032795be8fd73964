/*
 * Closes the manage-contacts dialog by setting the shared Compose visibility flag to false.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState

class HideManageContactsDialog(private val showManageContactsDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showManageContactsDialog.value = false
    }
}
