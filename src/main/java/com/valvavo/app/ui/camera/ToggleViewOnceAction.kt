package com.valvavo.app.ui.camera

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

/**
 * Flips the "view once" flag; when turning it on, shows a confirmation toast.
 */
class ToggleViewOnceAction(
    private val context: Context,
    private val isViewOnce: MutableState<Boolean>,
) : () -> Unit {

    override fun invoke() {
        isViewOnce.value = !isViewOnce.value
        // Reads the new value, so the toast appears only when view-once is switched on.
        if (isViewOnce.value) {
            Toast.makeText(context, "Foto configurada para visualização única", Toast.LENGTH_SHORT).show()
        }
    }
}
