/*
 * Clears the group avatar held in Compose state, then confirms it with a short toast.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

internal fun clearGroupPhoto(
    context: Context,
    currentGroupAvatar: androidx.compose.runtime.MutableState<String?>
) {
    currentGroupAvatar.value = null
    Toast.makeText(context, "Foto do grupo removida", Toast.LENGTH_SHORT).show()
}
