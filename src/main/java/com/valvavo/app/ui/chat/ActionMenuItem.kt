/*
 * Draws one tappable row of the message action menu: a 22 dp icon, a 16 dp gap, then 15 sp text.
 * The icon and the text share tintColor, which falls back to the theme's onSurface color when the
 * caller passes none, so a single color argument restyles the whole row.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Uma linha do menu de ações da mensagem: ícone e texto na mesma cor. */
@Composable
internal fun ActionMenuItem(
    icon: ImageVector,
    text: String,
    tintColor: Color = MaterialTheme.colorScheme.onSurface,
    onClick: () -> Unit
) {
    // clickable comes before padding in the modifier chain, so the touch area is the full-width
    // row including the 20 dp and 12 dp margins, not only the icon and text.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no content description; the Text beside it carries the label.
        Icon(icon, contentDescription = null, tint = tintColor, modifier = Modifier.size(22.dp))
        Spacer(Modifier.width(16.dp))
        Text(text, color = tintColor, fontSize = 15.sp)
    }
}
