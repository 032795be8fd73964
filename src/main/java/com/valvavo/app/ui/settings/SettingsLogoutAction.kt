/*
 * Logs the user out. It hides the confirmation dialog and asks the API to remove the stored FCM
 * token when one is set. It then stops the background service, disconnects, clears stored auth and
 * the local database tables, and calls onLogout. The token removal and the table clearing run as
 * IO coroutines on the given scope, so onLogout does not wait for them, and any failures in them
 * are silently ignored.
 */
package com.valvavo.app.ui.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.ConnectionManager
import com.valvavo.app.service.ValvaVoBackgroundService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SettingsLogoutAction(
    private val prefs: PreferencesManager,
    private val scope: CoroutineScope,
    private val context: Context,
    private val connectionManager: ConnectionManager,
    private val onLogout: () -> Unit,
    private val showLogoutDialog: MutableState<Boolean>,
    private val db: AppDatabase
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = false

        // The token is captured in a local so that the launched request uses the value as it was
        // before clearAuth runs below.
        val fcmToken = prefs.fcmToken
        if (!fcmToken.isNullOrBlank()) {
            scope.launch(Dispatchers.IO) {
                try {
                    val apiService = ValvaVoApp.getInstance().apiService
                    apiService.removeFcmToken(mapOf("token" to fcmToken))
                } catch (e: Exception) {
                }
            }
        }

        ValvaVoBackgroundService.Companion.stop(context)
        connectionManager.disconnect()
        prefs.clearAuth()

        scope.launch(Dispatchers.IO) {
            try {
                db.clearAllTables()
            } catch (e: Exception) {
            }
        }

        onLogout()
    }
}
