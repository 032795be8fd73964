/*
 * Sends the typed text as a message, optionally as a reply, then clears the input, the reply
 * target and the typing state; blank input does nothing.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.entity.MessageEntity
import kotlinx.coroutines.Job

internal class SendMessageAction(
    private val viewModel: ChatViewModel,
    private val conversationId: String,
    private val otherUserId: String,
    private val textInput: MutableState<String>,
    private val typingDebounceJob: MutableState<Job?>,
    private val replyingToMessage: MutableState<MessageEntity?>,
    private val lastTypingSentTime: MutableLongState
) : () -> Unit {
    override fun invoke() {
        if (textInput.value.isNotBlank()) {
            // Cancelled first so a pending debounce job cannot run after this send.
            typingDebounceJob.value?.cancel()
            val replyingTo = replyingToMessage.value
            val replyToMessageId = replyingTo?.id
            // The text is trimmed, so "  hi " is sent as "hi"; the blank check above ensures the
            // trimmed text is never empty.
            viewModel.sendMessage(
                conversationId,
                textInput.value.trim(),
                replyToMessageId,
                otherUserId
            )
            textInput.value = ""
            replyingToMessage.value = null
            viewModel.sendTyping(false, otherUserId)
            lastTypingSentTime.longValue = 0L
        }
    }
}
