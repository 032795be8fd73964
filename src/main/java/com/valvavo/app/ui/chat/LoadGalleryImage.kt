/*
 * Decodes an image picked from the gallery and, on the main thread, either hands it to the
 * photo-adjust dialog or shows an error toast.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.withContext

internal suspend fun loadGalleryImage(
    context: Context,
    uri: Uri,
    bitmapToAdjust: androidx.compose.runtime.MutableState<Bitmap?>,
    showPhotoAdjustDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        // The stream can be null and decodeStream returns null for data it cannot decode; either
        // case does nothing.
        val originalBitmap = context.contentResolver.openInputStream(uri)?.use {
            android.graphics.BitmapFactory.decodeStream(it)
        }
        if (originalBitmap != null) {
            // Compose state and the dialog are updated only on Main.
            withContext(kotlinx.coroutines.Dispatchers.Main) {
                showAdjustedBitmap(originalBitmap, bitmapToAdjust, showPhotoAdjustDialog)
            }
        }
    } catch (e: Exception) {
        withContext(kotlinx.coroutines.Dispatchers.Main) {
            showGalleryError(context)
        }
    }
}
