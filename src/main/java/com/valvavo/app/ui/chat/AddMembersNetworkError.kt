/*
 * Shows a short toast reporting a network error while adding members.
 */
package com.valvavo.app.ui.chat

internal suspend fun addMembersNetworkError(context: android.content.Context) {
    android.widget.Toast.makeText(context, "Erro de rede ao adicionar", android.widget.Toast.LENGTH_SHORT).show()
}
