/*
 * Starts a direct conversation with a group member. It clears the member selection and calls
 * onDismiss at once, then runs createConversation in the given scope.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.GroupMemberDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class StartConversationAction(
    private val onDismiss: () -> Unit,
    private val scope: CoroutineScope,
    private val selectedMemberForAction: MutableState<GroupMemberDto?>,
    private val app: ValvaVoApp,
    private val member: GroupMemberDto,
) : () -> Unit {
    override operator fun invoke() {
        selectedMemberForAction.value = null
        onDismiss()
        // Network and database work runs off the main thread, and createConversation swallows its
        // own errors.
        scope.launch(Dispatchers.IO) {
            createConversation(app, member)
        }
    }
}
