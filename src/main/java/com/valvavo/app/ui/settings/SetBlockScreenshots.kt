/*
 * Screenshot-blocking toggle callback: copies the switch value into UI state and stores the same
 * value through PreferencesManager.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.PreferencesManager

class SetBlockScreenshots(private val prefs: PreferencesManager, private val blockPrints: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        blockPrints.value = enabled
        prefs.blockScreenshots = enabled
    }
}
