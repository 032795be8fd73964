/*
 * Closes the security dialog by setting the shared showSecurityDialog flag to false.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ContactProfileSecurityDismiss(
    private val showSecurityDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSecurityDialog.value = false
    }
}
