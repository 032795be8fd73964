/*
 * Shows a short toast, in Portuguese, reporting a participant-removal error.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

fun onRemoveMemberError(context: Context) {
    Toast.makeText(context, "Erro ao remover participante", Toast.LENGTH_SHORT).show()
}
