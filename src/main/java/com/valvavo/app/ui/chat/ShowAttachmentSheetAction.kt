/*
 * Opens the attachment sheet by setting its shared visibility flag to true.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class ShowAttachmentSheetAction(
    private val showAttachmentSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showAttachmentSheet.value = true
    }
}
