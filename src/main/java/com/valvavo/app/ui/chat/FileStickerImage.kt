/*
 * Draws a sticker stored as a local File using Coil's AsyncImage, which loads the image
 * asynchronously. ContentScale.Fit keeps the whole image visible inside the filled bounds, which
 * are inset by 6 dp. The class implements a composable lambda type, so it can be passed wherever
 * such content is expected.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File

internal class FileStickerImage(private val file: File) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        AsyncImage(
            model = file,
            contentDescription = "Minha figurinha",
            contentScale = ContentScale.Fit,
            modifier = Modifier
                .fillMaxSize()
                .padding(6.dp)
        )
    }
}
