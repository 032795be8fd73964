/*
 * Sets the self-destruct timer option to the fixed value "30d" in both Compose state and
 * preferences.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.PreferencesManager

internal class SelfDestruct30dAction(
    private val prefs: PreferencesManager,
    private val selfDestruct: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selfDestruct.value = "30d"; prefs.selfDestructTimer = "30d"
    }
}
