/*
 * Callable that, when invoked, reads the current rotation, scale and pan from shared Compose state
 * and passes them, with the source bitmap and viewport size, to cropAdjustedBitmap. It then hands
 * the returned bitmap to onCropFinished.
 */
package com.valvavo.app.ui.common

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class ApplyCropAction(
    private val sourceBitmap: Bitmap,
    private val viewportSizePx: Float,
    private val onCropFinished: (Bitmap) -> Unit,
    private val rotationDegrees: MutableState<Float>,
    private val scale: MutableState<Float>,
    private val panOffset: MutableState<Offset>,
) : () -> Unit {
    override fun invoke() {
        // State values are read here at call time rather than at construction, so the latest
        // adjustments are used.
        onCropFinished(
            cropAdjustedBitmap(
                source = sourceBitmap,
                rotation = rotationDegrees.value,
                scale = scale.value,
                panX = panOffset.value.x,
                panY = panOffset.value.y,
                viewportSizePx = viewportSizePx,
                targetSizePx = 512,
            ),
        )
    }
}
