/*
 * Opens a chat with a user inside one coroutine. If the local database already holds a
 * conversation with the user, the code navigates to it at once. Otherwise it asks the server for
 * one, stores the result locally and then navigates. The loading flag covers only the server round
 * trip, and failures show as a short toast instead of escaping as an exception.
 */
package com.valvavo.app.ui.contacts

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Abre a conversa com o usuário: usa a conversa local se já existir; senão pede ao servidor
 * (get-or-create), guarda-a no banco e navega para "chat/{convId}/{userId}/{nome}".
 */
internal fun startChatWithUser(
    scope: CoroutineScope,
    onNavigateToChat: (String, String, String) -> Unit,
    apiService: ApiService,
    context: Context,
    db: AppDatabase,
    isLoadingState: MutableState<Boolean>,
    userId: String,
    displayName: String,
    username: String,
    avatarUrl: String?
) {
    scope.launch {
        val existing = findExistingConversation(db, userId)
        if (existing != null) {
            onNavigateToChat(existing.id, userId, displayName)
            return@launch
        }
        // Set only after the local lookup misses, so reopening a known chat never shows the
        // loading state.
        isLoadingState.value = true
        try {
            val resp = apiService.getOrCreateConversation(mapOf("targetUserId" to userId))
            val conv = resp.body()
            if (resp.isSuccessful && conv != null) {
                insertConversation(db, conv, userId, username, displayName, avatarUrl)
                onNavigateToChat(conv.conversationId, userId, displayName)
            } else {
                // Uses the server's error body text when there is one, and falls back to a fixed
                // message when there is none.
                Toast.makeText(context, resp.errorBody()?.string() ?: "Não foi possível abrir a conversa", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Erro ao abrir conversa: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        } finally {
            // Cleared in finally, so the flag drops after a success, after an HTTP error and after
            // an exception alike.
            isLoadingState.value = false
        }
    }
}
