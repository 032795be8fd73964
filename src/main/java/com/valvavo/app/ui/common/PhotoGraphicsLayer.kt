/*
 * Applies the shared scale, pan and rotation to a graphics layer for the on-screen preview. The
 * pan is used as a translation in pixels, the same units cropAdjustedBitmap receives, and the
 * scale is applied equally on both axes.
 */
package com.valvavo.app.ui.common

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

/** Aplicação de scale/translation/rotation via graphicsLayer. */
internal class PhotoGraphicsLayer(
    private val scale: MutableState<Float>,
    private val panOffset: MutableState<Offset>,
    private val rotationDegrees: MutableState<Float>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = scale.value
        graphicsLayer.scaleY = scale.value
        graphicsLayer.translationX = panOffset.value.x
        graphicsLayer.translationY = panOffset.value.y
        graphicsLayer.rotationZ = rotationDegrees.value
    }
}
