/*
 * Closes the privacy dialog and saves the read-receipt and last-seen settings to the server in one
 * request, reading both from shared Compose state. A toast reports whether the save worked.
 */
package com.valvavo.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.ApiService
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SavePrivacySettingsAction(
    private val scope: CoroutineScope,
    private val context: Context,
    private val showPrivacyDialog: MutableState<Boolean>,
    private val apiService: ApiService,
    private val readReceipts: MutableState<Boolean>,
    private val lastSeen: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The dialog is hidden before the request starts, so it does not wait on the network.
        showPrivacyDialog.value = false
        // The save runs on the IO dispatcher; the toast waits for the server's answer.
        scope.launch(Dispatchers.IO) {
            try {
                val response = apiService.updatePreferences(
                    mapOf(
                        "read_receipts_enabled" to readReceipts.value,
                        "last_seen_visibility" to lastSeen.value
                    )
                )
                // A non-2xx status becomes an IOException, so it reaches the same failure toast as
                // network errors.
                if (!response.isSuccessful) throw IOException("HTTP ${response.code()}")
                // Toasts must be shown on the main thread, hence the switch away from IO.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Configurações salvas", Toast.LENGTH_SHORT).show()
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops normally instead of showing the
                // failure toast.
                throw e
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Não foi possível salvar as configurações.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
