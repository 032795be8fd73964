/*
 * Flips one contact's membership using the isSelected value captured at construction: true removes
 * its user id and false adds it, whatever the set holds.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState

private class ToggleGroupMemberAction(
    private val isSelected: Boolean,
    private val contact: ContactUiModel,
    private val selectedGroupMembers: MutableState<Set<String>>,
) : () -> Unit {

    override fun invoke() {
        selectedGroupMembers.value = if (isSelected) selectedGroupMembers.value - contact.userId else selectedGroupMembers.value + contact.userId
    }
}
