/*
 * Confirms the clear-conversation dialog: asks the view model to clear this conversation with the
 * other user, closes the dialog, then shows a short confirmation toast.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

class ClearConversationAction(
    private val viewModel: ChatViewModel,
    private val conversationId: String,
    private val otherUserId: String,
    private val context: Context,
    private val showClearDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        viewModel.clearConversation(conversationId, otherUserId)
        showClearDialog.value = false
        Toast.makeText(context, "Conversa limpa", Toast.LENGTH_SHORT).show()
    }

}
