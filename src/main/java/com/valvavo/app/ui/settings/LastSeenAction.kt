/*
 * Picks one last-seen visibility option: each instance is bound to a single key, which it writes
 * to Compose state and preferences.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.PreferencesManager

internal class LastSeenAction(
    private val key: String,
    private val prefs: PreferencesManager,
    private val lastSeen: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        lastSeen.value = key; prefs.lastSeenVisibility = key
    }
}
