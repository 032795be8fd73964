/*
 * Dismiss handler for the block dialog; it only sets showBlockConfirmDialog to false, changing
 * nothing else.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class DismissBlockConfirmAction(

    private val showBlockConfirmDialog: MutableState<Boolean>

) : () -> Unit {

    override fun invoke() {

        showBlockConfirmDialog.value = false

    }

}
