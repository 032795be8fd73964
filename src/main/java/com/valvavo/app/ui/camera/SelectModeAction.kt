/*
 * Writes its fixed mode string into the shared selected mode, which CaptureAction reads on each
 * tap.
 */
package com.valvavo.app.ui.camera

import androidx.compose.runtime.MutableState

class SelectModeAction(
    private val mode: String,
    private val selectedMode: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedMode.value = mode
    }
}
