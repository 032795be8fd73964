package com.valvavo.app.ui.home

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Returns the progress value captured at construction, so it never changes later.
 */
internal class SegmentProgressProvider(private val segProgress: Float) : Lambda<Float>(0), Function0<Float> {
    override fun invoke(): Float {
        return segProgress
    }
}
