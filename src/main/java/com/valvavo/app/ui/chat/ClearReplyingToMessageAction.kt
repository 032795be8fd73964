package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.entity.MessageEntity

/** Ação de cancelar o modo de resposta a uma mensagem. */
internal fun clearReplyingToMessageAction(replyingToMessage: MutableState<MessageEntity?>): () -> Unit =
    { replyingToMessage.value = null }
