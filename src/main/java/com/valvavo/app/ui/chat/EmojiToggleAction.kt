package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Returns the click handler that switches between the emoji/sticker sheet
 * and the keyboard, then scrolls the conversation to the bottom.
 */
fun emojiToggleAction(
    showKeyboardAndFocusInput: () -> Unit,
    hideKeyboard: () -> Unit,
    scrollToBottomSmoothly: () -> Unit,
    showEmojiStickerSheet: MutableState<Boolean>
): () -> Unit = {
    if (showEmojiStickerSheet.value) {
        // The sheet is closed before the keyboard is requested, so the two are never both shown.
        showEmojiStickerSheet.value = false
        showKeyboardAndFocusInput()
    } else {
        // The keyboard is hidden first so the sheet opens in the space the keyboard was using.
        hideKeyboard()
        showEmojiStickerSheet.value = true
    }
    scrollToBottomSmoothly()
}
