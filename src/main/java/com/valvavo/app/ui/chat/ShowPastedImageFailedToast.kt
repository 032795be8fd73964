package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

// Helper para exibir o erro de falha ao carregar

fun showPastedImageFailedToast(context: Context) {
    // A short notice shown when a pasted image could not be loaded into a bitmap.
    Toast.makeText(context, "Não foi possível carregar a imagem colada", Toast.LENGTH_SHORT).show()
}
