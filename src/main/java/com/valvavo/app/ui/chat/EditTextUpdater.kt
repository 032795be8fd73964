/*
 * Re-applies Compose state to an existing EditText, refreshing editTextRef and colors. Text is
 * replaced only when it differs from textInput, so matching text keeps the user's cursor; after a
 * replacement the cursor moves to the end.
 */
package com.valvavo.app.ui.chat

import android.widget.EditText
import androidx.compose.runtime.MutableState

internal class EditTextUpdater(
    private val textColorArgb: Int,
    private val hintColorArgb: Int,
    private val editTextRef: MutableState<EditText?>,
    private val textInput: MutableState<String>,
) : (EditText) -> Unit {
    override fun invoke(et: EditText) {
        editTextRef.value = et
        if (et.text.toString() != textInput.value) {
            et.setText(textInput.value)
            et.setSelection(et.text?.length ?: 0)
        }
        et.setTextColor(textColorArgb)
        et.setHintTextColor(hintColorArgb)
    }
}
