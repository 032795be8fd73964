package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast

// Helper para exibir a mensagem de erro quando o áudio for muito grande

fun showAudioTooLargeToast(context: Context) {
    // The text states the same 8MB limit that sendPickedAudio checks; change both together.
    Toast.makeText(context, "O áudio deve ter no máximo 8MB", Toast.LENGTH_LONG).show()
}
