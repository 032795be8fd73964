/*
 * Invoking the action marks this contact for editing and seeds the nickname field with its current
 * display name, both through shared Compose state.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState

/** Stable zero-arg lambda for contact item edit action. */
internal class ContactEditAction(
    private val contact: ContactUiModel,
    private val contactToEdit: MutableState<ContactUiModel?>,
    private val editNicknameText: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        contactToEdit.value = contact
        editNicknameText.value = contact.displayName
    }
}
