/*
 * Callable that puts the shared scale, pan and rotation state back to their neutral values.
 */
package com.valvavo.app.ui.common

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ResetAdjustmentsAction(
    private val scale: MutableState<Float>,
    private val panOffset: MutableState<Offset>,
    private val rotationDegrees: MutableState<Float>,
) : () -> Unit {
    override fun invoke() {
        // Scale 1, zero offset and zero degrees together mean no adjustment.
        scale.value = 1f
        panOffset.value = Offset.Zero
        rotationDegrees.value = 0f
    }
}
