/*
 * Change callback that stores each given enabled flag into the shared permEdit state.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class PermEditChangedLambda(
    private val permEdit: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        permEdit.value = enabled
    }
}
