/*
 * Sends one add-members request for the current selection and routes the outcome to one of three
 * main-thread handlers: success, a non-successful response, or a thrown exception. The outer
 * finally always passes isAddingMembers to resetAddingMembers on the main thread. AddMembersClick
 * launches this job on the IO dispatcher, so the blocking call stays off the main thread.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Adiciona os membros selecionados ao grupo e mostra o resultado na thread principal.
 * O estado de adição é sempre reiniciado no fim.
 */
internal class AddMembersJob(private val app: ValvaVoApp, private val conversationId: String, private val selectedMemberIdsToAdd: MutableState<Set<String>>, private val context: android.content.Context, private val showAddMembersDialog: MutableState<Boolean>, private val isGroup: Boolean, private val scope: kotlinx.coroutines.CoroutineScope, private val isLoadingMembers: MutableState<Boolean>, private val groupMembers: MutableState<List<GroupMemberDto>>, private val isAddingMembers: MutableState<Boolean>) {

    suspend operator fun invoke() {
        try {
            try {
                // The selection is read now, when the job runs, not when the click happened, so a
                // change made in between is what gets sent.
                val response = app.apiClient.apiService.addGroupMembers(conversationId, com.valvavo.app.data.remote.model.AddMembersRequest(selectedMemberIdsToAdd.value.toList()))
                
                // A non-2xx status does not throw; it is sent to addMembersFailure instead.
                if (response.isSuccessful) {
                    withContext(Dispatchers.Main) {
                        addMembersSuccess(context, showAddMembersDialog, isGroup, scope, app, conversationId, isLoadingMembers, groupMembers)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        addMembersFailure(context)
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    addMembersNetworkError(context)
                }
            }
        } finally {
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                resetAddingMembers(isAddingMembers)
            }
        }
    }

}
