/*
 * Draws the pinned-message bar as one Compose row: an accent strip, a pin icon, a label above the
 * one-line snippet, and a close button. Every value comes in through the constructor, so each
 * render shows the values the bar was built with. The close button passes the same ids and context
 * to UnpinMessageAction.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Bar above the chat showing the pinned message snippet with a button to unpin it.
internal class PinnedBarContent(
    private val pinnedSnippet: String,
    private val viewModel: ChatViewModel,
    private val conversationId: String,
    private val pinnedId: String,
    private val context: android.content.Context
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Vertical centring lines up the 26dp strip, the 18dp pin icon and the 28dp button with
        // the two-line text column.
        androidx.compose.foundation.layout.Row(modifier = androidx.compose.ui.Modifier.padding(horizontal = 12.dp, vertical = 8.dp), horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // A 3dp by 26dp strip in the primary colour, with 2dp rounded corners, marks the bar.
            androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.width(3.dp).height(26.dp).background(
                color = androidx.compose.material3.MaterialTheme.colorScheme.primary,
                shape = androidx.compose.foundation.shape.RoundedCornerShape(2.dp)
            ))
            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(8.dp))
            androidx.compose.material3.Icon(imageVector = Icons.Default.PushPin, contentDescription = "Mensagem Fixada", modifier = androidx.compose.ui.Modifier.size(18.dp), tint = androidx.compose.material3.MaterialTheme.colorScheme.primary)
            androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(8.dp))
            // Weight 1f gives the text column all the width that the fixed-size strip, spacers,
            // icon and button leave over, so the button stays at the right edge.
            androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.weight(1f), verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top, horizontalAlignment = Alignment.Start) {
                androidx.compose.material3.Text(text = "Mensagem Fixada", color = androidx.compose.material3.MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, fontSize = 11.sp)
                // The snippet is cut to one line with an ellipsis, so long pinned text never makes
                // the bar taller.
                androidx.compose.material3.Text(text = pinnedSnippet, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis, maxLines = 1, fontSize = 13.sp, color = androidx.compose.material3.MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Each recomposition builds a new UnpinMessageAction from the current values; a tap
            // unpins the message and shows a toast.
            androidx.compose.material3.IconButton(onClick = UnpinMessageAction(viewModel, conversationId, pinnedId, context), modifier = androidx.compose.ui.Modifier.size(28.dp), content = {
                androidx.compose.material3.Icon(imageVector = Icons.Default.Close, contentDescription = "Desafixar", modifier = androidx.compose.ui.Modifier.size(16.dp))
            })
        }
    }
}
