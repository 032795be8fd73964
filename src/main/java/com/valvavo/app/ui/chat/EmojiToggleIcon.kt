package com.valvavo.app.ui.chat

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.SentimentSatisfied
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Emoji/Keyboard toggle icon: shows the keyboard icon while the
 * emoji/sticker sheet is open, the emoji icon otherwise.
 */
@Composable
fun EmojiToggleIcon(showEmojiStickerSheet: MutableState<Boolean>) {
    // Both the icon and its description name the mode the tap will switch to, not the one
    // currently showing. While the sheet is open they offer the keyboard, and otherwise they offer
    // emojis.
    Icon(
        imageVector = if (showEmojiStickerSheet.value) Icons.Default.Keyboard else Icons.Default.SentimentSatisfied,
        contentDescription = if (showEmojiStickerSheet.value) "Teclado" else "Emojis e Figurinhas",
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
