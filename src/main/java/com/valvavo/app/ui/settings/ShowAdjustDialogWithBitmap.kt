/*
 * Opens the photo-adjust dialog unconditionally, copying currentAvatarBitmap into bitmapToAdjust
 * even when it is null, unlike ShowAdjustDialogIfBitmap, which skips that case.
 */
package com.valvavo.app.ui.settings

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

internal class ShowAdjustDialogWithBitmap(
    private val currentAvatarBitmap: MutableState<Bitmap?>,
    private val bitmapToAdjust: MutableState<Bitmap?>,
    private val showPhotoAdjustDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        bitmapToAdjust.value = currentAvatarBitmap.value
        showPhotoAdjustDialog.value = true
    }
}
