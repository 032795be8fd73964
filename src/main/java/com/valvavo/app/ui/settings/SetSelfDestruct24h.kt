/*
 * Sets the self-destruct timer to "24h" in both UI state and preferences, keeping both strings
 * identical.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.PreferencesManager

class SetSelfDestruct24h(private val prefs: PreferencesManager, private val selfDestruct: MutableState<String>) : () -> Unit {
    override fun invoke() {
        selfDestruct.value = "24h"
        prefs.selfDestructTimer = "24h"
    }
}
