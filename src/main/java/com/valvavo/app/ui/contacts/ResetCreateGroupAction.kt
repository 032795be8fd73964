/*
 * Click handler that empties the group title and member selection, then shows the create-group
 * dialog.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState

internal class ResetCreateGroupAction(
    private val newGroupTitleState: MutableState<String>,
    private val selectedGroupMembersState: MutableState<Set<String>>,
    private val showCreateGroupDialogState: MutableState<Boolean>,
) : Function0<Unit> {
  public override operator fun invoke() {
    newGroupTitleState.value = ""
    selectedGroupMembersState.value = emptySet()
    // Set after the resets, so the dialog starts empty.
    showCreateGroupDialogState.value = true
  }
}
