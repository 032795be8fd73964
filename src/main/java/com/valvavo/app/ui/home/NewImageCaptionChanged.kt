/*
 * A callback that writes each caption edit into the shared caption state, replacing the previous
 * value.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState

class NewImageCaptionChanged(
    private val newImageStatusCaption: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        newImageStatusCaption.value = it
    }
}
