/*
 * Sets the self-destruct timer to "7d" in both UI state and preferences, keeping both strings
 * identical.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.PreferencesManager

class SetSelfDestruct7d(private val prefs: PreferencesManager, private val selfDestruct: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selfDestruct.value = "7d"
        prefs.selfDestructTimer = "7d"
    }
}
