/*
 * Opens the photo-adjust dialog with the current avatar bitmap, but only when one exists; with no
 * bitmap the call does nothing and both states stay as they were.
 */
package com.valvavo.app.ui.settings

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class ShowAdjustDialogIfBitmap(
    private val currentAvatarBitmap: MutableState<Bitmap?>,
    private val bitmapToAdjust: MutableState<Bitmap?>,
    private val showPhotoAdjustDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        val bitmap = currentAvatarBitmap.value
        if (bitmap != null) {
            bitmapToAdjust.value = bitmap
            showPhotoAdjustDialog.value = true
        }
    }
}
