/*
 * Shows a full-size, cropped preview of the image held in the shared string state. It first tries
 * to decode the string as Base64 into a bitmap. If that fails or yields no bitmap, it hands the
 * same string to Coil's AsyncImage, so a string Coil can load, such as a URL, still renders.
 */
package com.valvavo.app.ui.home

import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

import coil.compose.AsyncImage

@Composable
fun Base64StatusPreview(
    newImageStatusBase64: MutableState<String>
) {
    // The block is keyed on the string value, so decoding reruns only when the text changes and
    // not on every recomposition.
    val imgBitmap = remember(newImageStatusBase64.value) {
        try {
            val base64 = newImageStatusBase64.value
            // Drop a data-URI prefix, if any, before decoding
            val encodedData = if (base64.contains(",")) base64.substringAfter(",") else base64
            val bytes = Base64.decode(encodedData, Base64.DEFAULT)
            // decodeByteArray returns null for bytes that are not a supported image, while
            // malformed Base64 throws and is caught, so both cases end in null.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (e: Exception) { null }
    }

    if (imgBitmap != null) {
        Image(
            bitmap = imgBitmap.asImageBitmap(),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    } else {
        // This is the fallback for a null bitmap: Coil receives the raw string, not the decoded
        // bytes.
        AsyncImage(
            model = newImageStatusBase64.value,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
