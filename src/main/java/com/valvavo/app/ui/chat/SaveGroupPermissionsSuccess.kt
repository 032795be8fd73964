/*
 * Confirms a successful group permissions save with a short toast, then closes the group settings
 * dialog by clearing its shared flag.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class SaveGroupPermissionsSuccess(
    private val context: Context,
    private val showGroupSettingsDialog: MutableState<Boolean>,
) {
    fun perform() {
        Toast.makeText(context, "Configurações do grupo atualizadas!", Toast.LENGTH_SHORT).show()
        showGroupSettingsDialog.value = false
    }
}
