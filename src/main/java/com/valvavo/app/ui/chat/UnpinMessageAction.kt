/*
 * Asks the view model to unpin the given message in the given conversation, then shows a short
 * confirmation toast.
 */
package com.valvavo.app.ui.chat

import android.widget.Toast

internal class UnpinMessageAction(
    private val viewModel: ChatViewModel,
    private val conversationId: String,
    private val pinnedId: String,
    private val context: android.content.Context
) : () -> Unit {
    override fun invoke() {
        viewModel.unpinMessage(conversationId, pinnedId)
        Toast.makeText(context, "Mensagem desafixada", Toast.LENGTH_SHORT).show()
    }
}
