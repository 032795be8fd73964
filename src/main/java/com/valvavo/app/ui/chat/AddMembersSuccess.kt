/*
 * Handles a successful member addition by showing a confirmation toast, closing the add-members
 * dialog and reloading the group's member list.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

import com.valvavo.app.ValvaVoApp

internal suspend fun addMembersSuccess(
    context:               android.content.Context,
    showAddMembersDialog:  MutableState<Boolean>,
    isGroup:               Boolean,
    scope:                 kotlinx.coroutines.CoroutineScope,
    app:                   ValvaVoApp,
    conversationId:        String,
    isLoadingMembers:      MutableState<Boolean>,
    groupMembers:          MutableState<List<com.valvavo.app.data.remote.model.GroupMemberDto>>,
) {
    android.widget.Toast.makeText(context, "Participante(s) adicionado(s) com sucesso!", android.widget.Toast.LENGTH_SHORT).show()
    // Setting this shared state to false closes the dialog for any composable that reads it.
    showAddMembersDialog.value = false
    // Calls loadMembers with the same loading and member-list states so the list can reflect the
    // addition.
    loadMembers(isGroup, context, scope, app, conversationId, isLoadingMembers, groupMembers)
}
