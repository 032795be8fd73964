/*
 * Short toast reporting a failed photo removal; a null exception message appears as the text null.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

internal fun showRemovePhotoError(context: Context, e: Exception) {
    Toast.makeText(context, "Erro ao remover foto: ${e.message}", Toast.LENGTH_SHORT).show()
}
