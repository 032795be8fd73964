/*
 * Toggle handler for conversation sounds that updates the Compose state first and then writes the
 * same value to preferences.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.PreferencesManager

internal class ConversationSoundsAction(
    private val prefs: PreferencesManager,
    private val sounds: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        sounds.value = it; prefs.conversationSounds = it
    }
}
