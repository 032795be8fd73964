/*
 * Dismisses the clear-conversation dialog without clearing anything by setting its visibility flag
 * to false.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

class HideClearDialogAction(
    private val showClearDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showClearDialog.value = false
    }

}
