/*
 * Handles a successful participant removal by showing a short confirmation toast in Portuguese.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto

import kotlinx.coroutines.CoroutineScope

fun onRemoveMemberSucceeded(
    context: Context,
    isGroup: Boolean,
    scope: CoroutineScope,
    app: ValvaVoApp,
    conversationId: String,
    isLoadingMembers: MutableState<Boolean>,
    groupMembers: MutableState<List<GroupMemberDto>>,
) {
    Toast.makeText(context, "Participante removido do grupo", Toast.LENGTH_SHORT).show()
    // Passes the same scope, app, conversation id and both state holders to loadMembers, so the
    // member list can be loaded again after the removal.
    loadMembers(isGroup, context, scope, app, conversationId, isLoadingMembers, groupMembers)
}
