/*
 * Builds the click handler for a conversation row. Unlocked conversations navigate at once. Locked
 * ones hand BiometricHelper a navigation callback and the denial toast instead. isLocked is
 * captured when the handler is built, not re-read on each click.
 */
package com.valvavo.app.ui.home

import android.content.Context
import android.content.ContextWrapper
import androidx.fragment.app.FragmentActivity
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.util.BiometricHelper

internal fun OpenConversationAction(
    isLocked: Boolean,
    context: Context,
    onNavigateToChat: (String, String, String) -> Unit,
    conv: ConversationEntity
): () -> Unit {
    return {
        if (isLocked) {
            // Biometric prompts need a FragmentActivity, found through any wrappers; without one the
            // conversation stays closed.
            val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
                .firstNotNullOfOrNull { it as? FragmentActivity }
            if (activity != null) {
                BiometricHelper.authenticate(
                    activity,
                    "Conversa Bloqueada",
                    "Confirme sua digital para abrir a conversa",
                    NavigateToChatAction(onNavigateToChat, conv),
                    AccessDeniedToast(context)
                )
            } else {
                // With no FragmentActivity reachable, the denial toast shows and navigation never
                // runs.
                AccessDeniedToast(context)("")
            }
        } else {
            // The argument order matches NavigateToChatAction: conversation id, other user id,
            // display name.
            onNavigateToChat(conv.id, conv.otherUserId, conv.otherDisplayName)
        }
    }
}
