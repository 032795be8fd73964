package com.valvavo.app.ui.home

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * A key or content-type function that gives null for every item.
 */
object NullItemKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? {
        return null
    }
}
