/*
 * Turns pinch and drag gestures into the shared scale and pan; the centroid and rotation are
 * ignored, so gestures never change the rotation.
 */
package com.valvavo.app.ui.common

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

/** Bloco de gestos: zoom + pan combinados via [detectTransformGestures]. */
internal class PanZoomGestureBlock(
    private val viewportSizePx: Float,
    private val scale: MutableState<Float>,
    private val panOffset: MutableState<Offset>,
) : suspend (PointerInputScope) -> Unit {
    override suspend fun invoke(scope: PointerInputScope) {
        scope.detectTransformGestures { _, pan, zoom, _ ->
            scale.value = (scale.value * zoom).coerceIn(1f, 5f)
            // Uses the scale just updated above: at 700 px and scale 2, each pan axis is limited
            // to ±1050 px, and at scale 1 to ±350.
            val maxPan = viewportSizePx * (scale.value - 0.5f)
            val newX = (panOffset.value.x + pan.x).coerceIn(-maxPan, maxPan)
            val newY = (panOffset.value.y + pan.y).coerceIn(-maxPan, maxPan)
            panOffset.value = Offset(newX, newY)
        }
    }
}
