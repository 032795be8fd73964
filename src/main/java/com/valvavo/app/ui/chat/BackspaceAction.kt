package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Does nothing on empty input; otherwise removes one UTF-16 char.
 */
class BackspaceAction(
    private val textInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (textInput.value.isNotEmpty()) {
            textInput.value = textInput.value.dropLast(1)
        }
    }
}
