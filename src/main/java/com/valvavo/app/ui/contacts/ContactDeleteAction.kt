package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState

/** Stable zero-arg lambda for contact item delete action. */
internal class ContactDeleteAction(
    private val contact: ContactUiModel,
    private val contactToDelete: MutableState<ContactUiModel?>
) : Function0<Unit> {
    override fun invoke() {
        // This only marks the contact as pending deletion. The call itself deletes nothing.
        contactToDelete.value = contact
    }
}
