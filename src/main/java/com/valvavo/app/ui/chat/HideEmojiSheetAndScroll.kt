/*
 * Hides the emoji and sticker sheet by setting its flag to false, then scrolls the chat to its
 * bottom.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

class HideEmojiSheetAndScroll(
    private val scrollToBottomSmoothly: () -> Unit,
    private val showEmojiStickerSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEmojiStickerSheet.value = false
        scrollToBottomSmoothly()
    }
}
