/*
 * Renders one emoji from the list as a square, tappable grid cell. The grid supplies an index,
 * which selects the string, and tapping passes that same string to onEmojiSelected.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal class EmojiItemContent(private val items: List<String>, private val onEmojiSelected: (String) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // items[index] throws if index is outside 0 until items.size, so the grid's item count
        // must come from this same list.
        val emoji = items[index]
        // clip comes before clickable, so the press ripple is drawn within the circle rather than
        // the square.
        Box(
            modifier = Modifier
                .aspectRatio(1f)
                .clip(CircleShape)
                .clickable { onEmojiSelected(emoji) },
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = emoji,
                fontSize = 26.sp,
                textAlign = TextAlign.Center,
            )
        }
    }
}
