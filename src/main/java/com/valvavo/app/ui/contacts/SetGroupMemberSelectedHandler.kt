/*
 * Sets one contact's membership from a checked value: true adds its user id to the selected set
 * and false removes it; repeating either call leaves the set unchanged.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState

private class SetGroupMemberSelectedHandler(
    private val contact: ContactUiModel,
    private val selectedGroupMembers: MutableState<Set<String>>,
) : (Boolean) -> Unit {

    override fun invoke(selected: Boolean) {
        selectedGroupMembers.value = if (selected) selectedGroupMembers.value + contact.userId else selectedGroupMembers.value - contact.userId
    }
}
