/*
 * Shows a short toast that the camera photo failed to load; no state changes.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

internal class TakePictureLoadError(private val context: Context) {
    fun perform() {
        Toast.makeText(context, "Erro ao carregar foto da câmera", Toast.LENGTH_SHORT).show()
    }
}
