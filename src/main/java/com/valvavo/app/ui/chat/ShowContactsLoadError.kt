/*
 * Shows a short toast saying that contacts failed to load.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

internal fun showContactsLoadError(context: Context) {
    Toast.makeText(context, "Erro ao carregar contatos", Toast.LENGTH_SHORT).show()
}
