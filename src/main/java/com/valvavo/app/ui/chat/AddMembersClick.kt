/*
 * Click handler that starts adding the selected members. It ignores the click when nothing is
 * selected, raises the adding flag on the calling thread, then launches AddMembersJob on the IO
 * dispatcher in the given scope. It passes along every shared state the job needs to report the
 * result and reset the flag.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto
import kotlinx.coroutines.launch

internal class AddMembersClick(private val scope: kotlinx.coroutines.CoroutineScope, private val selectedMemberIdsToAdd: MutableState<Set<String>>, private val isAddingMembers: MutableState<Boolean>, private val app: ValvaVoApp, private val conversationId: String, private val context: android.content.Context, private val showAddMembersDialog: MutableState<Boolean>, private val isGroup: Boolean, private val isLoadingMembers: MutableState<Boolean>, private val groupMembers: MutableState<List<GroupMemberDto>>) : () -> Unit {

    override fun invoke() {
        // An empty selection returns before any state changes or request is made.
        if (selectedMemberIdsToAdd.value.isEmpty()) return
        // Set before launching so the spinner appears at once, ahead of the network call.
        isAddingMembers.value = true
        scope.launch(kotlinx.coroutines.Dispatchers.IO) {
            AddMembersJob(app, conversationId, selectedMemberIdsToAdd, context, showAddMembersDialog, isGroup, scope, isLoadingMembers, groupMembers, isAddingMembers).invoke()
        }
    }

}
