/*
 * Change callback that stores each given enabled flag into the shared permAdd state.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class PermAddChangedLambda(
    private val permAdd: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        permAdd.value = enabled
    }
}
