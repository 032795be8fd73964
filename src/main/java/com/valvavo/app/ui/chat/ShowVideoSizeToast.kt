/*
 * Shows a long toast telling the user that a video must be at most 8MB to send.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

internal fun showVideoSizeToast(context: Context) {
    Toast.makeText(
        context,
        "O vídeo deve ter no máximo 8MB para envio rápido",
        Toast.LENGTH_LONG
    ).show()
}
