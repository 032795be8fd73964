/*
 * Builds the callbacks for EmojiStickerPanel. Dismissing hides the sheet and scrolls, emoji picks
 * append to the input, stickers go through the view model, and backspace trims the input.
 */
package com.valvavo.app.ui.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun AnimatedVisibilityScope.EmojiStickerSheetContent(
    scrollToBottomSmoothly: () -> Unit,
    showEmojiStickerSheet: MutableState<Boolean>,
    textInput: MutableState<String>,
    viewModel: ChatViewModel,
    conversationId: String,
    otherUserId: String
) {
    // Remembered per scroll lambda, so the other arguments stay as captured when the action was
    // first built.
    val onDismiss = remember(scrollToBottomSmoothly) {
        HideEmojiSheetAndScroll(scrollToBottomSmoothly, showEmojiStickerSheet)
    }
    val onEmojiSelected = remember(scrollToBottomSmoothly) {
        AppendEmojiAction(scrollToBottomSmoothly, textInput)
    }
    // Not remembered, so it is rebuilt on every recomposition with the current conversation and
    // user ids.
    val onStickerSelected = SendStickerAction(viewModel, conversationId, otherUserId, scrollToBottomSmoothly)
    val onBackspace = remember {
        BackspaceAction(textInput)
    }
    EmojiStickerPanel(
        onDismiss,
        onEmojiSelected,
        onStickerSelected,
        onBackspace
    )
}
