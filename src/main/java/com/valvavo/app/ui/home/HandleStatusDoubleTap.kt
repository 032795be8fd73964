package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.valvavo.app.data.remote.model.StatusDto

/**
 * Double tap on an image Flash zooms in (2.5x) or, when already zoomed, back out; other kinds
 * ignore it.
 */
internal fun handleStatusDoubleTap(
    pageStatus: StatusDto,
    imageScale: MutableFloatState,
    imageOffset: MutableState<Offset>,
    offset: Offset
) {
    if (pageStatus.contentType != "image") return
    if (imageScale.floatValue > 1.05f) {
        imageScale.floatValue = 1f
        imageOffset.value = Offset.Zero
    } else {
        imageScale.floatValue = 2.5f
        imageOffset.value = Offset.Zero
    }
}
