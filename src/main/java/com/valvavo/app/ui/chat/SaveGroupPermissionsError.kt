/*
 * Shows a short toast saying the group permissions save failed; changes no state.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

internal class SaveGroupPermissionsError(private val context: Context) {
    fun perform() {
        Toast.makeText(context, "Erro ao salvar permissões do grupo", Toast.LENGTH_SHORT).show()
    }
}
