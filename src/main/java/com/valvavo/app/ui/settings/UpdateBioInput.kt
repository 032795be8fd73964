/*
 * Text-field change handler that stores each raw bio edit; trimming happens only on save.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState

internal class UpdateBioInput(
    private val newBioInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { newBioInput.value = it }
}
