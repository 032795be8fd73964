/*
 * Callable that turns a shared rotation state by a quarter turn.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableFloatState

internal class RotateBy90Action(
    private val rotationDegrees: MutableFloatState,
) : () -> Unit {
    override fun invoke() {
        // Modulo keeps it within 0–360, so 270 + 90 gives 0.
        rotationDegrees.floatValue = (rotationDegrees.floatValue + 90f) % 360f
    }
}
