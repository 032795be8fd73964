/*
 * Callable that hides the group settings dialog by setting its shared visibility state to false.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissGroupSettingsLambda(
    private val showGroupSettingsDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showGroupSettingsDialog.value = false
    }
}
