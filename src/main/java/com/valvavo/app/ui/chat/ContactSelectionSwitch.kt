/*
 * Adds or removes one contact's userId in the shared selection set, following a checked flag.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.valvavo.app.ui.contacts.ContactUiModel

private class ContactSelectionSwitch(
    private val contact: ContactUiModel,
    private val selectedMemberIdsToAdd: MutableState<Set<String>>,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        // Plus and minus build a new set, so the assignment replaces the state value, and
        // duplicates never appear.
        selectedMemberIdsToAdd.value = if (checked) selectedMemberIdsToAdd.value + contact.userId else selectedMemberIdsToAdd.value - contact.userId
    }
}
