/*
 * Applies a palette choice by setting the on-screen selection first and then saving the same key
 * through PreferencesManager.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.PreferencesManager

class SelectPalette(private val key: String, private val prefs: PreferencesManager, private val selectedPalette: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedPalette.value = key
        prefs.colorPalette = key
    }
}
