/*
 * Suspends while the list animates its scroll to the given index.
 */
package com.valvavo.app.ui.chat

suspend fun scrollToPinnedItem(listState: androidx.compose.foundation.lazy.LazyListState, targetIndex: Int) {
    listState.animateScrollToItem(targetIndex)
}
