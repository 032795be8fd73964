/*
 * Handles confirmation of the clear-chat dialog: it hides the dialog, runs the caller's
 * onClearChat, then shows a success toast without checking any outcome.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal class ClearChatAction(

    private val onClearChat: () -> Unit,

    private val context: Context, private val showClearConfirmDialog: MutableState<Boolean>

) : () -> Unit {

    override fun invoke() {

        showClearConfirmDialog.value = false

        onClearChat()

        Toast.makeText(context, "Conversa limpa", Toast.LENGTH_SHORT).show()

    }

}
