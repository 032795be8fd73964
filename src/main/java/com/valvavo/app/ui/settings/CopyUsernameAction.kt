/*
 * Copies the given username to the clipboard as plain text, then shows a short toast confirming
 * the copy.
 */
package com.valvavo.app.ui.settings

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast

internal class CopyUsernameAction(
    private val context: Context,
    private val username: String
) : () -> Unit {
    override fun invoke() {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The first argument is only the clip's label, and the copied content is the username.
        clipboard.setPrimaryClip(ClipData.newPlainText("ID Virtual", this.username))
        Toast.makeText(context, "ID Virtual copiado!", Toast.LENGTH_SHORT).show()
    }
}
