/*
 * Graphics-layer block that copies the shared rotation state into rotationZ, so RotateBy90Action's
 * changes on the same state appear here.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class RotationLayerBlock(
    private val rotationDegrees: MutableFloatState,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.rotationZ = rotationDegrees.floatValue
    }
}
