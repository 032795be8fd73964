/*
 * Loads a gallery image through MediaFileManager with the value 960 and re-encodes it as a JPEG at
 * quality 70 inside a JPEG data URI. On the main thread it stores the image, clears the caption
 * and opens the dialog. A null bitmap or any throwable shows a toast instead.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.valvavo.app.util.MediaFileManager

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadStatusImage(
    context: Context,
    uri: Uri,
    base64: MutableState<String>,
    caption: MutableState<String>,
    showDialog: MutableState<Boolean>
) {
    try {
        val bitmap = MediaFileManager.loadGalleryImageCorrected(context, uri, 960)
        if (bitmap != null) {
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, stream)
            val b64 = "data:image/jpeg;base64," + Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP)
            // The three state writes run together, so the dialog opens showing the new image with
            // an empty caption.
            withContext(Dispatchers.Main) {
                base64.value = b64
                caption.value = ""
                showDialog.value = true
            }
        } else {
            withContext(Dispatchers.Main) { Toast.makeText(context, "Não foi possível carregar a imagem", Toast.LENGTH_SHORT).show() }
        }
    } catch (t: Throwable) {
        withContext(Dispatchers.Main) {
            // A throwable without a message shows the text "null" here.
            Toast.makeText(context, "Erro ao carregar imagem: ${t.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
