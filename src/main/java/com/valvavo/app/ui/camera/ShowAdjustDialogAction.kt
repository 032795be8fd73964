/*
 * Only ever sets the shared dialog flag to true, so repeated calls change nothing.
 */
package com.valvavo.app.ui.camera

import androidx.compose.runtime.MutableState

/** Opens the image adjust dialog. */
class ShowAdjustDialogAction(
    private val showAdjustDialog: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        showAdjustDialog.value = true
    }
}
