/*
 * Returns the segment progress value fixed at construction on every call.
 */
package com.valvavo.app.ui.home


internal class SegmentProgressProvider(private val segProgress: Float) : Function0<Float> {
    override fun invoke(): Float {
        return segProgress
    }
}
