/*
 * Opens the camera dialog in photo mode, setting the mode string before making the dialog visible.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class OpenPhotoCameraAction(
    private val cameraInitialMode: MutableState<String>,
    private val showCameraDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        cameraInitialMode.value = "Foto"
        showCameraDialog.value = true
    }
}
