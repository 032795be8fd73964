/*
 * Callable that sets the shared member-to-remove state to null, so readers of that state see no
 * pending member.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.model.GroupMemberDto

internal class ClearMemberToRemoveLambda(
    private val memberToRemove: MutableState<GroupMemberDto?>
) : () -> Unit {
    override fun invoke() {
        memberToRemove.value = null
    }
}
