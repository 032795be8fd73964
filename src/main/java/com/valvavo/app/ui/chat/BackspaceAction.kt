package com.valvavo.app.ui.chat

import android.icu.text.BreakIterator
import androidx.compose.runtime.MutableState

/**
 * Does nothing on empty input; otherwise removes the last character as the user sees it (a whole
 * emoji, not half of its surrogate pair).
 */
class BackspaceAction(
    private val textInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        if (textInput.value.isNotEmpty()) {
            val text = textInput.value
            textInput.value = text.substring(0, BreakIterator.getCharacterInstance().apply { setText(text) }.preceding(text.length))
        }
    }
}
