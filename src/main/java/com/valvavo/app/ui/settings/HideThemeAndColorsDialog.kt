/*
 * Closes the theme-and-colors dialog by setting its shared visibility flag to false when invoked.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState

class HideThemeAndColorsDialog(private val showThemeAndColorsDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showThemeAndColorsDialog.value = false
    }
}
