/*
 * The selection is cleared before memberToRemove is set, so afterward only the removal state holds
 * this member.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.model.GroupMemberDto

internal class RemoveMemberAction(
    private val member: GroupMemberDto,
    private val selectedMemberForAction: MutableState<GroupMemberDto?>,
    private val memberToRemove: MutableState<GroupMemberDto?>,
) : () -> Unit {
    override operator fun invoke() {
        selectedMemberForAction.value = null
        memberToRemove.value = member
    }
}
