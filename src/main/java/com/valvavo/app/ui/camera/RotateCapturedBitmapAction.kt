/*
 * Rotates the held bitmap a quarter turn on the caller's thread and publishes it at once, then
 * writes it as JPEG on an IO coroutine and records the file.
 */
package com.valvavo.app.ui.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.compose.runtime.MutableState
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Rotates the captured photo 90° clockwise and rewrites the JPEG.
 */
class RotateCapturedBitmapAction(
    private val coroutineScope: CoroutineScope,
    private val capturedBitmap: MutableState<Bitmap?>,
    private val context: Context,
    private val capturedFile: MutableState<File?>,
) : () -> Unit {

    override fun invoke() {
        val current = capturedBitmap.value ?: return
        val matrix = Matrix().apply { postRotate(90f) }
        // The rotation swaps the dimensions, so a 4000x3000 bitmap becomes 3000x4000; passing true
        // smooths resampling.
        val rotated = Bitmap.createBitmap(current, 0, 0, current.width, current.height, matrix, true)
        capturedBitmap.value = rotated
        coroutineScope.launch(Dispatchers.IO) {
            // Overwrites the existing capture file if one is set, or else names a new cache file
            // by the current time.
            val file = capturedFile.value
                ?: File(context.cacheDir, "cam_${System.currentTimeMillis()}.jpg")
            FileOutputStream(file).use { out ->
                rotated.compress(Bitmap.CompressFormat.JPEG, 92, out)
                out.flush()
            }
            capturedFile.value = file
        }
    }
}
