/*
 * Holds the paused flag true for as long as a press lasts.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.awaitPressRelease(
    isPaused: MutableState<Boolean>,
    offset: Offset
) {
    isPaused.value = true
    // The finally block clears the flag on release, on a cancelled press, or if the coroutine is
    // cancelled.
    try {
        tryAwaitRelease()
    } finally {
        isPaused.value = false
    }
}
