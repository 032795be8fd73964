/*
 * Shows a short toast, in Portuguese, saying the participant could not be removed.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

fun onRemoveMemberFailed(context: Context) {
    Toast.makeText(context, "Não foi possível remover participante", Toast.LENGTH_SHORT).show()
}
