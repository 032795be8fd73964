/*
 * Clears the member chosen for a member action by setting the shared selection state to null.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.model.GroupMemberDto

internal class ClearSelectedMemberAction(
    private val selectedMemberForAction: MutableState<GroupMemberDto?>,
) : () -> Unit {
    override fun invoke() {
        selectedMemberForAction.value = null
    }
}
