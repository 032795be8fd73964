/*
 * Passes base64 content to MediaFileManager for a bitmap and publishes the result into a Compose
 * state for fullscreen display.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import com.valvavo.app.util.MediaFileManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun decodeFullscreenImage(
    context: Context,
    base64Content: String,
    decodedBitmap: MutableState<Bitmap?>,
) {
    val bmp = MediaFileManager.decodeAndCorrectBitmap(context, base64Content)
    // The state write switches to Main; the decode above runs on the caller's dispatcher.
    withContext(Dispatchers.Main) {
        decodedBitmap.value = bmp
    }
}
