/*
 * Ends every other session on the account. On an IO coroutine, it asks the server to revoke those
 * sessions, reloads the session list into Compose state on the main thread, then shows a long
 * toast. Success depends only on the status of the revoke response, and the list refresh runs
 * either way. If either call throws, the catch shows the failure toast, and the list keeps its old
 * value.
 */
package com.valvavo.app.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.SessionDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RevokeOtherSessionsAction(private val scope: CoroutineScope, private val context: Context, private val apiService: ApiService, private val activeSessionsList: MutableState<List<SessionDto>>) : () -> Unit {
    override fun invoke() {
        scope.launch(Dispatchers.IO) {
            try {
                // Chama a API para expulsar as outras sessões
                val revokeResponse = apiService.revokeOtherSessions()
                // Only an unsuccessful response counts as failure, and an exception skips to the
                // catch.
                val revoked = revokeResponse.isSuccessful

                // Atualiza a lista local de dispositivos para refletir o estado atual
                val freshSessionsResponse = apiService.getSessions()
                // A non-null body is required. An error response or a null body keeps the old
                // list, but the toast still reports the revoke result.
                if (freshSessionsResponse.isSuccessful && freshSessionsResponse.body() != null) {
                    withContext(Dispatchers.Main) {
                        activeSessionsList.value = freshSessionsResponse.body()!!
                    }
                }
                // This uses `revoked`, which was captured before the refresh, so a refresh that
                // fails without throwing does not change the message.
                withContext(Dispatchers.Main) {
                    if (revoked) {
                        Toast.makeText(context, "Todas as outras sessões foram desconectadas.", Toast.LENGTH_LONG).show()
                    } else {
                        Toast.makeText(context, "Não foi possível desconectar as outras sessões.", Toast.LENGTH_LONG).show()
                    }
                }
            } catch (e: Exception) {
                // This is also reached when getSessions throws after a successful revoke, so the
                // user may see the failure message even though the sessions were revoked.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "Não foi possível desconectar as outras sessões.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }
}
