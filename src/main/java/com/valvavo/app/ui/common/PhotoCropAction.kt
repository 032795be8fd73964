/*
 * Renders the crop when invoked. It reads the shared scale, pan and rotation at call time, so the
 * bitmap reflects the latest gesture. It asks cropAdjustedBitmap for a fixed 512-pixel square and
 * hands the new bitmap to onCropFinished on the calling thread.
 */
package com.valvavo.app.ui.common

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

/** Disparo de recorte do [PhotoAdjustDialog]. */
internal class PhotoCropAction(
    private val sourceBitmap: Bitmap,
    private val viewportSizePx: Float,
    private val onCropFinished: (Bitmap) -> Unit,
    private val rotationDegrees: MutableState<Float>,
    private val scale: MutableState<Float>,
    private val panOffset: MutableState<Offset>,
) {
    operator fun invoke() {
        val finalBitmap = cropAdjustedBitmap(
            source = sourceBitmap,
            rotation = rotationDegrees.value,
            scale = scale.value,
            panX = panOffset.value.x,
            panY = panOffset.value.y,
            viewportSizePx = viewportSizePx,
            targetSizePx = 512,
        )
        onCropFinished(finalBitmap)
    }
}
