/*
 * Changes one contact's membership in the shared selection set, based on a flag fixed at
 * construction.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.valvavo.app.ui.contacts.ContactUiModel

private class ContactSelectionToggle(
    private val isSelected: Boolean,
    private val contact: ContactUiModel,
    private val selectedMemberIdsToAdd: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        // Because isSelected never changes, a second call repeats the same action rather than
        // reversing it.
        selectedMemberIdsToAdd.value = if (isSelected) selectedMemberIdsToAdd.value - contact.userId else selectedMemberIdsToAdd.value + contact.userId
    }
}
