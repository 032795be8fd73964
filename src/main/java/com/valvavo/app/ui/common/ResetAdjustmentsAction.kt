package com.valvavo.app.ui.common

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ResetAdjustmentsAction(
    private val scale: MutableState<Float>,
    private val panOffset: MutableState<Offset>,
    private val rotationDegrees: MutableState<Float>,
) : () -> Unit {
    /**
     * Sets scale, pan and rotation back to their identity values: factor 1, zero offset and zero
     * degrees.
     */
    override fun invoke() {
        val scale = scale
        scale.value = 1f
        val panOffset = panOffset
        panOffset.value = Offset.Zero
        val rotationDegrees = rotationDegrees
        rotationDegrees.value = 0f
    }
}
