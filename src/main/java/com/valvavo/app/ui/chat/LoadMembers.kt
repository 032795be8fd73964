/*
 * Fetches the group's members on IO, then on Main either passes a successful response with a body
 * to applyLoadedMembers or shows a load error. The loading flag is cleared at the end.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Recarrega os participantes do grupo (nada em conversa individual), com isLoadingMembers ligado durante a busca. */
internal fun loadMembers(
    isGroup: Boolean,
    context: Context,
    scope: CoroutineScope,
    app: ValvaVoApp,
    conversationId: String,
    isLoadingMembers: MutableState<Boolean>,
    groupMembers: MutableState<List<GroupMemberDto>>
) {
    // One-to-one conversations return before the flag is touched, so isLoadingMembers keeps its
    // value.
    if (!isGroup) return
    // Set on the caller's thread before launching, so the progress bar shows at once.
    isLoadingMembers.value = true
    scope.launch(Dispatchers.IO) {
        try {
            val res = app.apiClient.apiService.getGroupMembers(conversationId)
            withContext(Dispatchers.Main) {
                // A success with a null body counts as a failure and leaves the previous list in
                // place.
                if (res.isSuccessful && res.body() != null) applyLoadedMembers(res, groupMembers) else showContactsLoadError(context)
            }
        } catch (e: Exception) {
            Log.w("ChatScreen", "Erro ao carregar membros do grupo: ${e.message}")
            withContext(Dispatchers.Main) { showContactsLoadError(context) }
        } finally {
            // Cleared in every outcome through finishLoadingMembers.
            withContext(Dispatchers.Main) { finishLoadingMembers(isLoadingMembers) }
        }
    }
}
