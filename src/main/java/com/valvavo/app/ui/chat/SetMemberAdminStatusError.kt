/*
 * Shows a short toast saying the member's admin permission could not be changed.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

internal class SetMemberAdminStatusError(private val context: Context) {
    fun perform() {
        Toast.makeText(context, "Não foi possível alterar a permissão", Toast.LENGTH_SHORT).show()
    }
}
