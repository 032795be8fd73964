/*
 * Draws a circular tappable box around caller content that runs onClick on tap and shows the
 * tooltip text as a short toast on long press. The modifier order matters: clip comes before
 * combinedClickable, so the press ripple is drawn inside the circle. Padding comes after it, so
 * the padded space still reacts to touches.
 */
package com.valvavo.app.ui.common

import android.widget.Toast
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun TooltipIconButton(
    tooltip: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    padding: Dp = 8.dp,
    enabled: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Read here during composition, because the long-press lambda runs later, outside composition,
    // where LocalContext cannot be read.
    val context = LocalContext.current
    // When enabled is false, both tap and long press are ignored, so no tooltip appears either.
    Box(
        modifier = modifier
            .clip(CircleShape)
            .combinedClickable(
                enabled = enabled,
                onClick = onClick,
                onLongClick = {
                    Toast.makeText(context, tooltip, Toast.LENGTH_SHORT).show()
                },
            )
            .padding(padding),
        contentAlignment = Alignment.Center,
    ) {
        content()
    }
}
