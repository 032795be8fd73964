package com.valvavo.app.ui.chat

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class TakePictureBitmapLoaded(
    private val bitmap: Ref.ObjectRef<Bitmap?>,
    private val bitmapToAdjust: MutableState<Bitmap?>,
    private val showPhotoAdjustDialog: MutableState<Boolean>,
) {
    fun perform() {
        // A null element still opens the adjust dialog; nothing here checks it.
        bitmapToAdjust.value = bitmap.element
        showPhotoAdjustDialog.value = true
    }
}
