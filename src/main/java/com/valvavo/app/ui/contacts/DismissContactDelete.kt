/*
 * Dismiss action that resets the shared pending contact to null and deletes nothing.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState

class DismissContactDelete(
    private val contactToDelete: MutableState<ContactUiModel?>
) : () -> Unit {
    override fun invoke() {
        contactToDelete.value = null
    }
}
