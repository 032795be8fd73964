/*
 * Puts the given string into the viewed-image Compose state, replacing any earlier value.
 */
package com.valvavo.app.ui.chat

internal class ViewingImageSetter(
    private val viewingImageBase64: androidx.compose.runtime.MutableState<String?>
) : (String) -> Unit {
    override fun invoke(content: String) {
        viewingImageBase64.value = content
    }
}
