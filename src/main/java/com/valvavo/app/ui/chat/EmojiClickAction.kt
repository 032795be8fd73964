/*
 * Click callback that passes its captured emoji string to onEmojiSelected.
 */
package com.valvavo.app.ui.chat

private class EmojiClickAction(
    private val onEmojiSelected: (String) -> Unit,
    private val emoji: String,
) : Function0<Unit> {
    override fun invoke() {
        return onEmojiSelected(emoji)
    }
}
