/*
 * Shows a short toast with a network error prefix followed by the exception's message.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

internal class SetMemberAdminStatusNetworkError(private val context: Context, private val e: Exception) {
    fun perform() {
        Toast.makeText(context, "Erro de rede: " + e.message, Toast.LENGTH_SHORT).show()
    }
}
