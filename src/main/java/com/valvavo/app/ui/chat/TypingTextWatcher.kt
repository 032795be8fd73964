/*
 * Turns edits in the message field into typing signals sent through the view model, and keeps
 * textInput in step with the field.
 */
package com.valvavo.app.ui.chat

import android.text.Editable
import android.text.TextWatcher
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class TypingTextWatcher(
    private val viewModel: ChatViewModel,
    private val otherUserId: String,
    private val scope: CoroutineScope,
    private val textInput: MutableState<String>,
    private val lastTypingSentTime: MutableLongState,
    private val typingDebounceJob: MutableState<Job?>,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun afterTextChanged(s: Editable?) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        val newText = s?.toString() ?: ""
        // Changes that only echo textInput, as when EditTextUpdater writes it back into the view,
        // send no typing signal.
        if (newText != textInput.value) {
            textInput.value = newText
            if (newText.isNotBlank()) {
                val now = System.currentTimeMillis()
                // Limits 'typing' to one send per 1500 ms. After a send at 0 ms, changes at 800
                // and 1600 ms send again only at 1600.
                if (now - lastTypingSentTime.longValue > 1500) {
                    lastTypingSentTime.longValue = now
                    viewModel.sendTyping(true, otherUserId)
                }
                typingDebounceJob.value?.cancel()
                // Reports that typing stopped once no further input arrives.
                typingDebounceJob.value = scope.launch {
                    kotlinx.coroutines.delay(2500)
                    viewModel.sendTyping(false, otherUserId)
                    // Resetting to 0 lets the next keystroke after the pause send 'typing' at
                    // once.
                    lastTypingSentTime.longValue = 0L
                }
            } else {
                // Cleared or whitespace-only text stops the signal at once instead of waiting for
                // the delay.
                typingDebounceJob.value?.cancel()
                viewModel.sendTyping(false, otherUserId)
                lastTypingSentTime.longValue = 0L
            }
        }
    }
}
