package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState

private class SetGroupMemberSelectedHandler(
    private val c: ContactUiModel,
    private val selectedGroupMembers: MutableState<Set<String>>,
) : (Boolean) -> Unit {

    /**
     * True adds and false removes. Because it is a set, repeated calls change nothing.
     */
    override fun invoke(p1: Boolean) {
        selectedGroupMembers.value = if (p1) selectedGroupMembers.value + c.userId else selectedGroupMembers.value - c.userId
    }
}
