/*
 * Flips a group member's admin status. The new value is the negation of the captured member's
 * isAdmin. The member selection is cleared, and the change is handed to setMemberAdminStatus with
 * the scope, loading flag and member list.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto
import kotlinx.coroutines.CoroutineScope

internal class ToggleAdminAction(
    private val member: GroupMemberDto,
    private val selectedMemberForAction: MutableState<GroupMemberDto?>,
    private val scope: CoroutineScope,
    private val app: ValvaVoApp,
    private val conversationId: String,
    private val context: Context,
    private val isGroup: Boolean,
    private val isLoadingMembers: MutableState<Boolean>,
    private val groupMembers: MutableState<List<GroupMemberDto>>,
) : () -> Unit {
    override operator fun invoke() {
        // The member's isAdmin is read when the action runs. For example, true yields false, so
        // tapping on an admin passes a demotion.
        val newAdminStatus = !member.isAdmin
        selectedMemberForAction.value = null
        setMemberAdminStatus(scope, app, conversationId, context, isGroup, isLoadingMembers, groupMembers, member, newAdminStatus)
    }
}
