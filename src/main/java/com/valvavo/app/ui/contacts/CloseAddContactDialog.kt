/*
 * Returns a callback that hides the add-contact dialog.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState

internal fun closeAddContactDialog(showAddContactDialog: MutableState<Boolean>): () -> Unit = {
    showAddContactDialog.value = false
}
