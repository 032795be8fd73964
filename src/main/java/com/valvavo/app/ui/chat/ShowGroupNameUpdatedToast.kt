/*
 * Shows a short toast saying the group name was updated, on the caller's thread.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

internal suspend fun showGroupNameUpdatedToast(context: Context) {

    Toast.makeText(context, "Nome do grupo atualizado", Toast.LENGTH_SHORT).show()

}
