package com.valvavo.app.ui.camera

import androidx.compose.runtime.MutableState
import java.io.File

/**
 * Confirms the captured media: checks that the file exists, hands it off with the caption and
 * view-once flag, and dismisses the dialog.
 */
class ConfirmCaptureAction(
    private val onMediaCaptured: (File, String, String, Boolean) -> Unit,
    private val onDismiss: () -> Unit,
    private val capturedFile: MutableState<File?>,
    private val captionText: MutableState<String>,
    private val isViewOnce: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        val file = capturedFile.value
        // With no file, or a file gone from disk, nothing happens and the dialog stays open.
        if (file != null && file.exists()) {
            onMediaCaptured(file, "image", captionText.value.trim(), isViewOnce.value)
            // Dismissed only after the media has been handed off.
            onDismiss()
        }
    }
}
