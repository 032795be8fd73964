/*
 * Draws the quoted-reply header inside a message bubble: a thin colored bar, then a label and one
 * line of the replied-to text. isOutgoing switches every color between white shades for outgoing
 * bubbles and theme colors for the rest. Only message.replyToContent is read from the message.
 */
package com.valvavo.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.data.local.entity.MessageEntity

@Composable
internal fun MessageBubbleReplyQuote(
    isOutgoing: Boolean,
    message: MessageEntity,
) {
    Row(
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Vertical accent bar, 3 by 28 dp with rounded corners, which the Row centers against the
        // two text lines.
        Box(
            modifier = Modifier
                .width(3.dp)
                .height(28.dp)
                .background(
                    color = if (isOutgoing) Color.White else MaterialTheme.colorScheme.primary,
                    shape = RoundedCornerShape(2.dp)
                )
        )
        Spacer(modifier = Modifier.width(8.dp))

        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Fixed label above the quoted text, bold and slightly smaller than it.
            Text(
                text = "Resposta",
                color = if (isOutgoing) Color.White.copy(alpha = 0.9f) else MaterialTheme.colorScheme.primary,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold
            )
            // Shows the replied text on one line with an ellipsis when it is too long. A null
            // replyToContent falls back to a fixed placeholder, and an empty string is shown as
            // is.
            Text(
                text = message.replyToContent ?: "Mensagem respondida",
                color = if (isOutgoing) Color.White.copy(alpha = 0.8f) else MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
