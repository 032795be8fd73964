/*
 * Sends a create-group request built from the dialog's shared state and acts on the result. On
 * invoke it sets isCreatingGroup, then launches a coroutine on the given scope that sends the
 * trimmed title and the selected member ids. A successful response with a body is stored as a
 * group conversation on the IO dispatcher, then the dialog closes, a toast is shown and the chat
 * opens. An error response or an exception only shows a toast and leaves the dialog open.
 */
package com.valvavo.app.ui.contacts

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.CreateGroupRequest
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class SearchContactCreateGroupAction(
    private val scope: CoroutineScope,
    private val newGroupTitle: MutableState<String>,
    private val isCreatingGroup: MutableState<Boolean>,
    private val apiService: ApiService,
    private val context: Context,
    private val onNavigateToChat: (String, String, String) -> Unit,
    private val selectedGroupMembers: MutableState<Set<String>>,
    private val db: AppDatabase,
    private val showCreateGroupDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val title = newGroupTitle.value.trim()
        isCreatingGroup.value = true
        scope.launch {
            try {
                val resp = apiService.createGroup(CreateGroupRequest(title, selectedGroupMembers.value.toList()))
                // The body null check here is what keeps the !! on the next line from throwing.
                if (resp.isSuccessful && resp.body() != null) {
                    val dto = resp.body()!!
                    // The stored conversation is written before the dialog closes and before
                    // navigation starts.
                    withContext(Dispatchers.IO) { persistGroupConversation(db, dto, originalTitle = title) }
                    showCreateGroupDialog.value = false
                    Toast.makeText(context, "Grupo criado com sucesso!", Toast.LENGTH_SHORT).show()
                    // The conversation id fills both id arguments; a null server title falls back
                    // to the trimmed input.
                    onNavigateToChat(dto.conversationId, dto.conversationId, dto.title ?: title)
                } else {
                    val msg = resp.errorBody()?.string() ?: "Erro ao criar grupo"
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // A timeout usually means the server is still starting up
                val msg = when (e) {
                    is SocketTimeoutException -> "Servidor iniciando... Tente novamente em instantes"
                    else -> e.localizedMessage ?: "Falha ao criar grupo"
                }
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
            } finally {
                // Runs after success, an error response or an exception, so the spinner stops in
                // each case.
                isCreatingGroup.value = false
            }
        }
    }
}
