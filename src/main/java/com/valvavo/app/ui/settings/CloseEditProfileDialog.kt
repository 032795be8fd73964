/*
 * Hides the edit-profile dialog by setting its shown flag to false.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState

internal class CloseEditProfileDialog(
    private val showEditProfileDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { showEditProfileDialog.value = false }
}
