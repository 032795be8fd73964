package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes the current user from the group on the server, then deletes the local conversation.
 */
internal suspend fun leaveGroup(
    conversationId: String,
    prefs: PreferencesManager,
    app: ValvaVoApp,
    context: Context,
    onNavigateBack: () -> Unit
) {
    try {
        val currentUserId = prefs.currentUserId
        // With no logged-in id the server call is skipped but the local row is still deleted.
        if (currentUserId != null) {
            app.apiClient.apiService.removeGroupMember(conversationId, currentUserId)
        }
        app.database.conversationDao().deleteConversation(conversationId)
    } catch (e: Exception) {
        // Falhas são ignoradas; a navegação acontece de qualquer forma
    }
    // Toast and navigation must run on the main thread; they happen even if removal failed.
    withContext(Dispatchers.Main) {
        Toast.makeText(context, "Você saiu do grupo", Toast.LENGTH_SHORT).show()
        onNavigateBack()
    }
}
