/*
 * Dismiss handler for the clear dialog; it only sets showClearConfirmDialog to false, changing
 * nothing else.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissClearConfirmAction(

    private val showClearConfirmDialog: MutableState<Boolean>

) : () -> Unit {

    override fun invoke() {

        showClearConfirmDialog.value = false

    }

}
