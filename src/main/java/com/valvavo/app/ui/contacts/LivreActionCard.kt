/*
 * Draws one action tile for the contacts grid: a rounded card holding a tinted circular icon, a
 * bold title and a muted subtitle. The caller's `modifier` decides size and placement, and a tap
 * anywhere on the card calls `onClick`.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Cartão de ação da grade de contatos: ícone na cor de destaque, título e subtítulo. */
@Composable
internal fun LivreActionCard(
    modifier: Modifier,
    icon: ImageVector,
    accentColor: Color,
    title: String,
    subtitle: String,
    onClick: () -> Unit
) {
    Card(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(12.dp)) {
            // One `accentColor` drives both layers: 15% alpha for the 36 dp circle and full
            // strength for the 20 dp icon centred inside it.
            Surface(modifier = Modifier.size(36.dp), shape = CircleShape, color = accentColor.copy(alpha = 0.15f)) {
                Box(contentAlignment = Alignment.Center) {
                    // `contentDescription` is null because the title text next to the icon carries
                    // the meaning.
                    Icon(icon, contentDescription = null, tint = accentColor, modifier = Modifier.size(20.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            // Title and subtitle are each held to one line with an ellipsis, so tiles with long
            // text keep the same height as their neighbours.
            Text(title, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(subtitle, fontSize = 11.sp, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
