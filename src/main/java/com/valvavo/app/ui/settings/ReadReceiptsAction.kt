/*
 * Toggle handler for read receipts that updates Compose state and preferences at once, then sends
 * the new value to the server in the background.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ReadReceiptsAction(
    private val prefs: PreferencesManager,
    private val scope: CoroutineScope,
    private val readReceipts: MutableState<Boolean>,
    private val apiService: ApiService
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        readReceipts.value = enabled
        prefs.readReceiptsEnabled = enabled
        // Local state and preferences are already set, so a failed request changes neither.
        scope.launch(Dispatchers.IO) {
            try {
                apiService.updatePreferences(mapOf("read_receipts_enabled" to enabled))
            } catch (e: Exception) {
            }
        }
    }
}
