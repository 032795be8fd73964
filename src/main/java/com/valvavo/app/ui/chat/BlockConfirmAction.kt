/*
 * Handles confirmation of the block dialog. It closes the dialog, then a background coroutine
 * calls the unblock or block endpoint for otherUserId, saves the new state to prefs and updates
 * isContactBlocked on the main thread. The caller's onDismiss runs without waiting for the
 * request, and the outcome is reported only by toasts.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class BlockConfirmAction(

    private val scope: CoroutineScope, private val onDismiss: () -> Unit, private val showBlockConfirmDialog: MutableState<Boolean>,
    private val isContactBlocked: MutableState<Boolean>, private val app: ValvaVoApp, private val otherUserId: String,
    private val context: Context

) : () -> Unit {

    /** Toggles the block state from the previous one via the API, then stores it in prefs and in isContactBlocked. */

    override fun invoke() {

        showBlockConfirmDialog.value = false

        // The state is read before launching, so the direction is fixed when the user confirms:
        // true sends an unblock and ends at false, while false sends a block and ends at true.
        val wasBlocked = isContactBlocked.value

        scope.launch(Dispatchers.IO) {

            try {

                if (wasBlocked) {

                    // A non-successful response becomes an IOException, so a server refusal
                    // reaches the same catch and error toast as a network failure.
                    if (!app.apiClient.apiService.unblockUser(otherUserId).isSuccessful) throw IOException()

                    // Prefs are written only after the server accepts; a throw or a refusal leaves
                    // prefs and isContactBlocked unchanged.
                    app.preferencesManager.setUserBlocked(otherUserId, false)

                    // MutableState and Toast are touched only after switching back to the main
                    // dispatcher.
                    withContext(Dispatchers.Main) {

                        isContactBlocked.value = false

                        Toast.makeText(context, "Contato desbloqueado", Toast.LENGTH_SHORT).show()

                    }

                } else {

                    // The body sends the same id under both keys.
                    val body = mapOf("blockedUserId" to otherUserId, "targetUserId" to otherUserId)

                    if (!app.apiClient.apiService.blockUser(body).isSuccessful) throw IOException()

                    app.preferencesManager.setUserBlocked(otherUserId, true)

                    withContext(Dispatchers.Main) {

                        isContactBlocked.value = true

                        Toast.makeText(context, "Contato bloqueado", Toast.LENGTH_SHORT).show()

                    }

                }

            } catch (_: Exception) {

                withContext(Dispatchers.Main) {

                    Toast.makeText(context, "Erro ao alterar bloqueio", Toast.LENGTH_SHORT).show()

                }

            }

        }

        // This runs right after launching, so the result toast can appear after the dialog is
        // gone.
        onDismiss()

    }

}
