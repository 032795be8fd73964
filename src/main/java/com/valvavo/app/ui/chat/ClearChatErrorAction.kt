/*
 * Used as a click handler that clears the view model's chat error.
 */
package com.valvavo.app.ui.chat

class ClearChatErrorAction(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearChatError()
    }
}
