package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.Toast
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.PreferencesManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Removes the current user from the group on the server, then deletes the local conversation. A
 * failure is shown and the user stays in the group and on the screen.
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
            val res = app.apiClient.apiService.removeGroupMember(conversationId, currentUserId)
            if (!res.isSuccessful) throw IllegalStateException("HTTP ${res.code()}")
        }
        app.database.conversationDao().deleteConversation(conversationId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { Toast.makeText(context, "Erro ao sair do grupo: ${e.message}", Toast.LENGTH_SHORT).show() }
        return
    }
    // Toast and navigation must run on the main thread; they happen only once the removal succeeded.
    withContext(Dispatchers.Main) {
        Toast.makeText(context, "Você saiu do grupo", Toast.LENGTH_SHORT).show()
        onNavigateBack()
    }
}
