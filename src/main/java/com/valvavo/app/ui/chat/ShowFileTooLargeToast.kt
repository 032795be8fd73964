package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

// Helper para exibir a mensagem de erro

fun showFileTooLargeToast(context: Context) {
    // The text states the 8MB limit that sendPickedFile checks; change both together.
    Toast.makeText(context, "O arquivo deve ter no máximo 8MB para envio rápido", Toast.LENGTH_LONG).show()
}
