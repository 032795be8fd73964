/*
 * Moves a chat list to its last message with alternating jumps and animated scrolls, then hides
 * the scroll-to-bottom button and clears the unread count.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.entity.MessageEntity
import kotlinx.coroutines.delay

internal suspend fun scrollToBottomSmoothly(
    listState: LazyListState,
    messages: List<MessageEntity>,
    showScrollToBottomButton: MutableState<Boolean>,
    unreadBelowCount: MutableIntState
) {
    // An empty list returns at once and leaves the button and the count as they were.
    if (messages.isEmpty()) return
    val finalIndex = messages.size - 1
    // Alternate jumps and animated scrolls with growing pauses so the list settles on the last item.
    listState.scrollToItem(finalIndex)
    delay(60)
    listState.animateScrollToItem(finalIndex)
    delay(120)
    listState.scrollToItem(finalIndex)
    delay(150)
    listState.animateScrollToItem(finalIndex)
    delay(180)
    listState.scrollToItem(finalIndex)
    // These resets run only after all four pauses have passed, which total 60+120+150+180 = 510
    // ms.
    showScrollToBottomButton.value = false
    unreadBelowCount.intValue = 0
}
