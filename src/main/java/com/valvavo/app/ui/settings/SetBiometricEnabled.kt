/*
 * Biometric toggle callback: copies the switch value into UI state and stores the same value
 * through PreferencesManager.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.PreferencesManager

class SetBiometricEnabled(private val prefs: PreferencesManager, private val isBioActive: MutableState<Boolean>) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        isBioActive.value = enabled
        prefs.isBiometricEnabled = enabled
    }
}
