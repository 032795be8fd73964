package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.PreferencesManager

/**
 * Sets the shown toggle state first, then saves whether screenshots are blocked.
 */
class SetBlockScreenshots(private val prefs: PreferencesManager, private val blockPrints: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        setBlockPrints(blockPrints, enabled)
        prefs.setBlockScreenshots(enabled)
    }
}
