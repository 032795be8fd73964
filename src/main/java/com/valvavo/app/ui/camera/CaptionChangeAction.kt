package com.valvavo.app.ui.camera

import androidx.compose.runtime.MutableState

/** Updates the caption text as the user types it. */
class CaptionChangeAction(
    private val captionText: MutableState<String>,
) : (String) -> Unit {

    override fun invoke(text: String) {
        // Stored untrimmed; trimming happens only when the capture is confirmed.
        captionText.value = text
    }
}
