/*
 * Short error toast that loadGalleryImage shows when reading an image fails.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

internal fun showGalleryError(context: Context) {
    Toast.makeText(context, "Erro ao selecionar imagem", Toast.LENGTH_SHORT).show()
}
