package com.valvavo.app.ui.chat

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class TakePictureBitmapLoaded(
    private val bitmap: Bitmap?,
    private val bitmapToAdjust: MutableState<Bitmap?>,
    private val showPhotoAdjustDialog: MutableState<Boolean>,
) {
    fun perform() {
        // A null bitmap still opens the adjust dialog; nothing here checks it.
        bitmapToAdjust.value = bitmap
        showPhotoAdjustDialog.value = true
    }
}
