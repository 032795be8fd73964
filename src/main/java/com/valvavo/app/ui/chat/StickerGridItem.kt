/*
 * Renders one sticker from a list of image URL strings as a square, tappable grid cell with a
 * rounded, translucent background. A tap calls onSendSticker with that string first and onDismiss
 * second, so the send is issued before dismissal.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

private class StickerGridItem(private val items: List<String>, private val onSendSticker: (String) -> Unit, private val onDismiss: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // items[index] throws if the index is out of range, so the grid's item count must come
        // from this same list.
        val stickerUrl = items[index]
        val shape = RoundedCornerShape(12.dp)
        // The background is read from the current theme's surfaceVariant at half alpha, so it
        // follows light or dark color schemes.
        val containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        Surface(
            modifier = Modifier
                .aspectRatio(1f)
                .clickable { onSendSticker(stickerUrl); onDismiss() },
            shape = shape,
            color = containerColor
        ) {
            // Coil resolves the string model and loads it asynchronously. Fit with 8 dp padding
            // keeps the whole sticker visible and inset within the square cell.
            AsyncImage(
                model = stickerUrl,
                contentDescription = "Figurinha",
                contentScale = ContentScale.Fit,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(8.dp)
            )
        }
    }
}
