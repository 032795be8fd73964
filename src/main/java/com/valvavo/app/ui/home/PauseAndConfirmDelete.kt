/*
 * Callback that sets the paused flag and then the delete-confirmation flag, so the dialog opens
 * while paused.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class PauseAndConfirmDelete(
    private val isPaused: MutableState<Boolean>,
    private val showDeleteConfirmDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        isPaused.value = true
        showDeleteConfirmDialog.value = true
    }
}
