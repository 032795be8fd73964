/*
 * Shows a short toast saying the members could not be added.
 */
package com.valvavo.app.ui.chat

internal suspend fun addMembersFailure(context: android.content.Context) {
    android.widget.Toast.makeText(context, "Não foi possível adicionar os membros", android.widget.Toast.LENGTH_SHORT).show()
}
