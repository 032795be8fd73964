/*
 * Waits 1.5 seconds, tells the other user via the view model that typing stopped, then resets
 * lastTypingSentTime to zero.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

suspend fun stopTypingAfterDelay(
    viewModel: ChatViewModel,
    otherUserId: String,
    lastTypingSentTime: MutableLongState
) {
    delay(1500)
    viewModel.sendTyping(false, otherUserId)
    lastTypingSentTime.longValue = 0L
}
