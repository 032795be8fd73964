/*
 * Stores a decoded bitmap in Compose state and opens the photo-adjust dialog; loadGalleryImage
 * calls it on the main thread.
 */
package com.valvavo.app.ui.chat

import android.graphics.Bitmap

internal fun showAdjustedBitmap(
    originalBitmap: Bitmap,
    bitmapToAdjust: androidx.compose.runtime.MutableState<Bitmap?>,
    showPhotoAdjustDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    bitmapToAdjust.value = originalBitmap
    showPhotoAdjustDialog.value = true
}
