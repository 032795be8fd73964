package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

/** Ação que exibe o diálogo de desbloqueio do contato. */
internal fun showUnblockDialogAction(showUnblockDialog: MutableState<Boolean>): () -> Unit =
    { showUnblockDialog.value = true }
