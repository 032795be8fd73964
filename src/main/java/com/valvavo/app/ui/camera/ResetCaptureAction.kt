/*
 * Clears shared Compose capture state, so every reader of these same state objects sees empty
 * values on the next read.
 */
package com.valvavo.app.ui.camera

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.File

/** Clears the captured bitmap, file and caption. */
class ResetCaptureAction(
    private val capturedBitmap: MutableState<Bitmap?>,
    private val capturedFile: MutableState<File?>,
    private val captionText: MutableState<String>,
) : () -> Unit {

    override fun invoke() {
        capturedBitmap.value = null
        capturedFile.value = null
        // An empty string, not null, keeps the caption state non-nullable.
        captionText.value = ""
    }
}
