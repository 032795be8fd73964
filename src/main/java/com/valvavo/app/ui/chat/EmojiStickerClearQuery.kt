/*
 * Resets the bound GIF search query to an empty string when invoked.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class EmojiStickerClearQuery(
    private val gifSearchQuery: MutableState<String>,
) : () -> Unit {
    override operator fun invoke() {
        gifSearchQuery.value = ""
    }
}
