/*
 * Hides the notifications dialog by setting its shared Compose visibility flag to false.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState

internal class DismissNotificationsAction(
    private val showNotificationsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showNotificationsDialog.value = false
    }
}
