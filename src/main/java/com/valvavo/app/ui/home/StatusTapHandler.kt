package com.valvavo.app.ui.home

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.valvavo.app.data.remote.model.StatusDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal fun PointerInputScope.handleStatusTap(
    offset: Offset,
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    statuses: List<StatusDto>,
    onDismiss: () -> Unit,
    imageScale: MutableFloatState,
    imageOffset: MutableState<Offset>
) {
    // While zoomed in, a tap resets the zoom instead of navigating.
    if (imageScale.floatValue > 1.05f) {
        // Zoom above 1.05 counts as zoomed, absorbing small float drift from pinch gestures.
        imageScale.floatValue = 1f
        imageOffset.value = Offset.Zero
        return
    }
    val screenWidth = size.width
    // The left part of the screen goes back; the rest goes forward or dismisses after the last status.
    when {
        // With a 1000 px wide screen, taps left of x = 350 go back.
        offset.x < screenWidth * 0.35f -> {
            if (pagerState.currentPage > 0) {
                coroutineScope.launch { scrollToPreviousPage(pagerState) }
            }
        }
        else -> {
            // On the last status, or with an empty list, a forward tap dismisses instead.
            if (pagerState.currentPage < statuses.size - 1) {
                coroutineScope.launch { scrollToNextPage(pagerState) }
            } else {
                onDismiss()
            }
        }
    }
}
