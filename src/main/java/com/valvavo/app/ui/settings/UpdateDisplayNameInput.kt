/*
 * Stores each raw display-name edit; SaveProfileAction trims it and rejects a blank result.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState

internal class UpdateDisplayNameInput(
    private val newDisplayNameInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { newDisplayNameInput.value = it }
}
