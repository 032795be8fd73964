/*
 * Invoking this object hides the devices dialog by clearing its flag.
 */
package com.valvavo.app.ui.settings

class SettingsScreenDevicesDismiss(private val showDevicesDialog: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() { showDevicesDialog.value = false }
}
