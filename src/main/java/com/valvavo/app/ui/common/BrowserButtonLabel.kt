/*
 * Draws the label for a button inside a Row. It shows a 16 dp browser icon, a 4 dp gap and the
 * text "Navegador" at 12 sp, and tints the icon and text with the caller's content colour.
 */
package com.valvavo.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.BrowserButtonLabel(contentColor: Color) {
    // The icon has a null content description, so accessibility services skip it and read only the
    // text beside it.
    Icon(
        imageVector = Icons.Default.OpenInBrowser,
        contentDescription = null,
        modifier = Modifier.size(16.dp),
        tint = contentColor
    )
    Spacer(modifier = Modifier.width(4.dp))
    Text("Navegador", color = contentColor, fontSize = 12.sp)
}
