/*
 * Draws a category title as 12 sp text with 8 dp horizontal and 4 dp vertical padding. When
 * selected, it uses bold weight and the theme's primary color. Otherwise it uses normal weight and
 * onSurfaceVariant.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class CategoryLabel(
    private val isSelected: Boolean,
    private val title: String,
) {
    /**
     * Reads MaterialTheme colors, so invoke must be called from a composable context.
     */
    @Composable
    operator fun invoke() {
        val fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal
        val color =
            if (isSelected) {
                MaterialTheme.colorScheme.primary
            } else {
                MaterialTheme.colorScheme.onSurfaceVariant
            }
        Text(
            text = title,
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = color,
            fontSize = 12.sp,
            fontWeight = fontWeight,
        )
    }
}
