package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

// Helper para exibir a confirmação de envio

fun showPastedImageSentToast(context: Context) {
    // A short confirmation shown after a pasted image has been handed off for sending.
    Toast.makeText(context, "Imagem colada e enviada!", Toast.LENGTH_SHORT).show()
}
