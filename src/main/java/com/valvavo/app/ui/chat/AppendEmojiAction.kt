/*
 * Appends a picked emoji to the shared text input state, then scrolls the chat to its bottom.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

class AppendEmojiAction(
    private val scrollToBottomSmoothly: () -> Unit,
    private val textInput: MutableState<String>
) : (String) -> Unit {
    override fun invoke(emoji: String) {
        textInput.value += emoji
        scrollToBottomSmoothly()
    }
}
