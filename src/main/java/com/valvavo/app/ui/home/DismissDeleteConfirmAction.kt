/*
 * Used as a no-argument callback, it hides the delete dialog and sets the shared isPaused flag
 * back to false.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState

class DismissDeleteConfirmAction(
    private val showDeleteConfirmDialog: MutableState<Boolean>,
    private val isPaused: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke(): Unit {
        showDeleteConfirmDialog.value = false
        isPaused.value = false
    }
}
