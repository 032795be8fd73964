/*
 * Fetches a group conversation's member list from the remote API and publishes it into Compose
 * state. The state write is handed to GroupMembersUpdater on the main dispatcher, so the network
 * call can run on any dispatcher.
 */
package com.valvavo.app.ui.chat

import android.util.Log
import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GroupMembersLoader(
    private val app: ValvaVoApp,
    private val conversationId: String,
    private val groupMembers: MutableState<List<GroupMemberDto>>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val response = app.apiClient.apiService.getGroupMembers(conversationId)
            val body = response.body()
            // On an unsuccessful response or an empty body, the list keeps its old value.
            if (response.isSuccessful && body != null) {
                withContext(Dispatchers.Main, GroupMembersUpdater(body, groupMembers))
            }
        } catch (e: Exception) {
            // Failures are only logged, and the shown members stay unchanged.
            Log.w("ChatScreen", "Erro ao carregar membros do grupo: ${e.message}")
        }
    }

}
