/*
 * Resets the sent-reaction emoji to null 1.2 seconds after it was set; does nothing if it is
 * already null.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun clearReactionAfterDelay(reactionSentEmoji: MutableState<String?>) {
    if (reactionSentEmoji.value != null) {
        delay(1200L)
        reactionSentEmoji.value = null
    }
}
