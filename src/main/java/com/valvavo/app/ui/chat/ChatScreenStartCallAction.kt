/*
 * Builds the call handler: a blocked contact gets a toast, and any other contact starts a call
 * through onStartCall.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valvavo.app.data.local.entity.ConversationEntity

internal fun startCallAction(
    context: Context,
    isContactBlocked: MutableState<Boolean>,
    currentConv: State<ConversationEntity?>,
    otherUserId: String,
    otherDisplayName: String,
    onStartCall: (String, String, String, String?) -> Unit
): () -> Unit = {
    if (isContactBlocked.value) {
        Toast.makeText(context, "Desbloqueie o contato para fazer chamadas", Toast.LENGTH_SHORT).show()
    } else {
        // With no conversation loaded, the username falls back to an empty string and the avatar
        // URL is null.
        onStartCall(
            otherUserId,
            otherDisplayName,
            currentConv.value?.otherUsername ?: "",
            currentConv.value?.otherAvatarUrl
        )
    }
}
