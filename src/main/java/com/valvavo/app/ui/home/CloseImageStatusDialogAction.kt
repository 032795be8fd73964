/*
 * A callable that hides the create-image-status dialog by setting its shared visibility flag to
 * false.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState

class CloseImageStatusDialogAction(
    private val showCreateImageStatusDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCreateImageStatusDialog.value = false
    }
}
