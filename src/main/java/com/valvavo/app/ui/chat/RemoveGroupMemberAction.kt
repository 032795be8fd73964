/*
 * Removes one member from a group conversation. It clears the pending memberToRemove state at
 * once, then calls the removeGroupMember API on the IO dispatcher. The outcome goes back to the
 * main dispatcher and to one of three handlers: success, an unsuccessful response, or a thrown
 * exception.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class RemoveGroupMemberAction(
    private val member: GroupMemberDto,
    private val scope: CoroutineScope,
    private val memberToRemove: MutableState<GroupMemberDto?>,
    private val app: ValvaVoApp,
    private val conversationId: String,
    private val context: Context,
    private val isGroup: Boolean,
    private val isLoadingMembers: MutableState<Boolean>,
    private val groupMembers: MutableState<List<GroupMemberDto>>
) : () -> Unit {
    override fun invoke() {
        val uid = member.id
        // Cleared before the request starts, so readers of this state see no pending member while
        // the call runs or after it fails.
        memberToRemove.value = null
        scope.launch(Dispatchers.IO) {
            try {
                val resp = app.apiClient.apiService.removeGroupMember(conversationId, uid)
                // The handlers run on Main because they use the context and update Compose state.
                if (resp.isSuccessful) withContext(Dispatchers.Main) {
                    onRemoveMemberSucceeded(context, isGroup, scope, app, conversationId, isLoadingMembers, groupMembers)
                } else withContext(Dispatchers.Main) { onRemoveMemberFailed(context) }
            } catch (e: Exception) { withContext(Dispatchers.Main) { onRemoveMemberError(context) } }
        }
    }
}
