/*
 * Draws the favorite star for a track row: filled and tinted GoldStar when favorited, outlined and
 * faded white otherwise.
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

@Composable
internal fun MusicPickerStarIcon(isFav: Boolean) {
    Icon(
        if (isFav) Icons.Default.Star else Icons.Default.StarBorder,
        contentDescription = "Favoritar",
        modifier = Modifier.size(18.dp),
        tint = if (isFav) GoldStar else Color.White.copy(0.4f),
    )
}
