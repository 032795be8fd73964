/*
 * Draws one GIF search result as a tappable tile in a lazy grid. The tile has a fixed height and
 * full cell width. Each index is cast to GifItem, whose url is both the image Coil loads and the
 * value sent on tap.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

class EmojiStickerGifItem(
    private val items: List<*>,
    private val onSendSticker: (String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    // Grid cell for one GIF result; tapping sends its URL and closes the sheet.
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // A ClassCastException is thrown here if the item at this index is not a GifItem.
        val item = items[index] as GifItem
        // Height is fixed at 115dp while width follows the grid cell, so every tile has the same
        // height whatever the GIF's own aspect ratio.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(115.dp)
                .clickable {
                    onSendSticker(item.url)
                    onDismiss()
                },
            shape = RoundedCornerShape(12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            // Crop fills the whole tile and cuts off the edges of any GIF whose shape differs from
            // the cell's.
            AsyncImage(
                model = item.url,
                contentDescription = "GIF",
                modifier = Modifier.fillMaxSize(),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop,
            )
        }
    }
}
