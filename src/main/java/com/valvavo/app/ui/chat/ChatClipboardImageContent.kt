/*
 * Shows the clipboard image URI held in shared state as a cropped, full-size image that Coil loads
 * asynchronously.
 */
package com.valvavo.app.ui.chat

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

internal class ChatClipboardImageContent(private val clipboardImageUri: MutableState<Uri?>) {

    @Composable
    operator fun invoke() {
        // Reading the state's value here makes a new URI set elsewhere redraw the preview.
        AsyncImage(
            model = clipboardImageUri.value,
            contentDescription = "Prévia da imagem copiada",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop
        )
    }
}
