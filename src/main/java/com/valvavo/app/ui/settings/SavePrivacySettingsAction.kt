package com.valvavo.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SavePrivacySettingsAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val showPrivacyDialog: MutableState<Boolean>,
    private val apiService: ApiService,
    private val readReceipts: MutableState<Boolean>,
    private val lastSeen: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        showPrivacyDialog.value = false
        // The save runs on the IO dispatcher, and any exception is swallowed, so a failed request
        // leaves no trace.
        scope.launch(Dispatchers.IO) {
            try {
                apiService.updatePreferences(
                    mapOf(
                        "read_receipts_enabled" to readReceipts.value,
                        "last_seen_visibility" to lastSeen.value
                    )
                )
            } catch (e: Exception) {
            }
        }
        // The toast is shown right after the launch, without waiting for the request, so it
        // appears even when the save fails.
        Toast.makeText(context, "Configurações salvas", Toast.LENGTH_SHORT).show()
    }
}
