/*
 * Closes the adjust dialog by setting its shared visibility flag to false; repeated calls change
 * nothing.
 */
package com.valvavo.app.ui.camera

import androidx.compose.runtime.MutableState

class CloseAdjustDialogAction(
    private val showAdjustDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAdjustDialog.value = false
    }
}
