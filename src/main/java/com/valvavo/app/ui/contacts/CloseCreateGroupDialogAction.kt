/*
 * Closes the create-group dialog by setting its shared visibility flag to false.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState

// Hides the create-group dialog
internal class CloseCreateGroupDialogAction(
    private val showCreateGroupDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showCreateGroupDialog.value = false
    }
}
