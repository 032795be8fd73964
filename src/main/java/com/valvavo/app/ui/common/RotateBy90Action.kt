/*
 * Callable that turns the shared rotation state by a quarter turn on each call.
 */
package com.valvavo.app.ui.common

import androidx.compose.runtime.MutableState

internal class RotateBy90Action(
    private val rotationDegrees: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        // The modulo wraps the angle, so 270 + 90 gives 0.
        rotationDegrees.value = (rotationDegrees.value + 90f) % 360f
    }
}
