/*
 * Dismiss callback that hides the add-members dialog by clearing its shared flag.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissAddMembersDialog(private val showAddMembersDialog: MutableState<Boolean>) : () -> Unit {

    override fun invoke() {
        showAddMembersDialog.value = false
    }

}
