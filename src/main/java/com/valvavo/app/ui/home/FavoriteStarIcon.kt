/*
 * Shows a filled gold star for a favourite and an outlined white star at 70% opacity otherwise, at
 * a fixed 20 dp.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Star favorite icon: Icon only, no extra composables
@Composable
internal fun FavoriteStarIcon(isFav: Boolean) {
    // The content description is the same in both states, so accessibility services announce the
    // action label, not whether the item is already a favourite.
    Icon(
        imageVector = if (isFav) Icons.Default.Star else Icons.Default.StarBorder,
        contentDescription = "Favoritar",
        modifier = Modifier.size(20.dp),
        tint = if (isFav) GoldStar else Color.White.copy(alpha = 0.7f)
    )
}
