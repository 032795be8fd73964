/*
 * Replaces the Compose-held group member list with an already fetched list; GroupMembersLoader
 * runs it through withContext on the main dispatcher.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.model.GroupMemberDto
import kotlinx.coroutines.CoroutineScope

class GroupMembersUpdater(
    private val members: List<GroupMemberDto>,
    private val groupMembers: MutableState<List<GroupMemberDto>>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        groupMembers.value = members
    }

}
