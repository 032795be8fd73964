/*
 * Draws one saved sticker as a square, tappable tile in a lazy grid. The list is untyped, so each
 * index is cast to File. That same File is the image source Coil loads, and its absolute path is
 * the value passed to the send callback.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import java.io.File

class EmojiStickerFileItem(
    private val items: List<*>,
    private val onSendSticker: (String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    // Grid cell for one saved sticker file; tapping sends it and closes the sheet.
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // A ClassCastException is thrown here if the item at this index is not a File.
        val file = items[index] as File
        // aspectRatio(1f) makes the tile as tall as the width the grid cell gives it. On tap, the
        // path is sent before onDismiss runs.
        Surface(
            modifier = Modifier
                .aspectRatio(1f)
                .clickable { onSendSticker(file.absolutePath); onDismiss() },
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.3f)),
        ) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Fit keeps the whole sticker visible inside the 8dp inset, so non-square images
                // are letterboxed rather than cropped.
                AsyncImage(
                    model = file,
                    contentDescription = "Sticker",
                    modifier = Modifier.fillMaxSize().padding(8.dp),
                    contentScale = androidx.compose.ui.layout.ContentScale.Fit,
                )
            }
        }
    }
}
