/*
 * Stores each raw phone edit unchanged with no format check; SaveProfileAction trims it on save.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState

internal class UpdatePhoneInput(
    private val newPhoneInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) { newPhoneInput.value = it }
}
