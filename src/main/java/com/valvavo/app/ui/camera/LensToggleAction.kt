/*
 * Switches the camera between the back and front lenses, but only while no recording is running.
 */
package com.valvavo.app.ui.camera

import androidx.camera.core.CameraSelector
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

class LensToggleAction(
    private val isRecording: MutableState<Boolean>,
    private val lensFacing: MutableIntState
) : () -> Unit {
    override fun invoke() {
        if (!isRecording.value) {
            // Any value other than back, front included, becomes back.
            lensFacing.intValue = if (lensFacing.intValue == CameraSelector.LENS_FACING_BACK) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
        }
    }
}
