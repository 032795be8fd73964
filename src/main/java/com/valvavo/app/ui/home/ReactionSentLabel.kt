/*
 * Draws white semibold text confirming a sent reaction. It reads the shared emoji state, so it
 * recomposes whenever that state changes.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun ReactionSentLabel(reactionSentEmoji: MutableState<String?>) {
    // A null emoji would be interpolated as the literal text null, so this label relies on a value
    // being set.
    Text(
        text = "Enviado ${reactionSentEmoji.value}",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold
    )
}
