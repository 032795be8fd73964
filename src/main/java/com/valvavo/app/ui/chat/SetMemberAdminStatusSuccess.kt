/*
 * Confirms a changed admin role with a toast naming the member, then asks loadMembers to fetch the
 * members again. makeAdmin picks the wording: true says the member is now administrator, false
 * says they no longer are.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto
import kotlinx.coroutines.CoroutineScope

/**
 * Every field except makeAdmin and targetMember is passed unchanged to loadMembers, and context
 * also shows the toast.
 */
internal class SetMemberAdminStatusSuccess(
    private val context: Context,
    private val makeAdmin: Boolean,
    private val targetMember: GroupMemberDto,
    private val isGroup: Boolean,
    private val scope: CoroutineScope,
    private val app: ValvaVoApp,
    private val conversationId: String,
    private val isLoadingMembers: MutableState<Boolean>,
    private val groupMembers: MutableState<List<GroupMemberDto>>,
) {
    fun perform() {
        Toast.makeText(
            context,
            if (makeAdmin) {
                targetMember.displayName + " agora é administrador"
            } else {
                targetMember.displayName + " não é mais administrador"
            },
            Toast.LENGTH_SHORT,
        ).show()
        // Refresh the member list so the new role shows up
        loadMembers(isGroup, context, scope, app, conversationId, isLoadingMembers, groupMembers)
    }
}
