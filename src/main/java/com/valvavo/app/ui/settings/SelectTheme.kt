/*
 * Applies a theme choice by updating the selectedTheme state and saving the same key through
 * PreferencesManager.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.PreferencesManager

class SelectTheme(private val key: String, private val prefs: PreferencesManager, private val selectedTheme: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selectedTheme.value = key
        prefs.appTheme = key
    }
}
