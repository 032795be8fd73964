/*
 * When invoked, stores the captured group member into the shared memberToRemove state, acting as a
 * no-argument callback.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

import com.valvavo.app.data.remote.model.GroupMemberDto

class SetMemberToRemoveAction(
    private val member: GroupMemberDto,
    private val memberToRemove: MutableState<GroupMemberDto?>,
) : Function0<Unit> {
    override fun invoke() {
        memberToRemove.value = member
    }
}
