/*
 * Wires tap gestures on the visible status page to the shared handlers. A double tap goes to the
 * zoom handler, and a press sets the paused flag until the finger lifts. A single tap resets the
 * zoom, or changes pages, or dismisses after the last status.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope
import com.valvavo.app.data.remote.model.StatusDto
import kotlinx.coroutines.CoroutineScope

internal suspend fun PointerInputScope.detectStatusTaps(
    isCurrentPage: Boolean,
    pageStatus: StatusDto,
    imageScale: MutableFloatState,
    imageOffset: MutableState<Offset>,
    isPaused: MutableState<Boolean>,
    pagerState: PagerState,
    coroutineScope: CoroutineScope,
    statuses: List<StatusDto>,
    onDismiss: () -> Unit
) {
    // Pages other than the current one get no tap detector from this call.
    if (!isCurrentPage) return
    // Because onDoubleTap is set, detectTapGestures calls onTap only after the double-tap timeout,
    // so single-tap navigation is slightly delayed.
    detectTapGestures(
        onDoubleTap = { offset ->
            handleStatusDoubleTap(pageStatus, imageScale, imageOffset, offset)
        },
        onPress = { offset -> awaitPressRelease(isPaused, offset) },
        onTap = { offset ->
            handleStatusTap(
                offset, pagerState, coroutineScope, statuses, onDismiss,
                imageScale, imageOffset
            )
        }
    )
}
