/*
 * Adds a contact from a typed username by searching the server, taking the first match and adding
 * it, then closing and clearing the dialog, reloading the contact list and passing the user to
 * startChatWithUser. The isAddingContact flag is set for the whole run so the button label can
 * show progress.
 */
package com.valvavo.app.ui.contacts

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.AddContactRequest

import kotlinx.coroutines.CoroutineScope

internal suspend fun addContactCoroutine(
    apiService: ApiService, context: Context,
    isAddingContact: MutableState<Boolean>, newContactUsername: MutableState<String>,
    showAddContactDialog: MutableState<Boolean>, scope: CoroutineScope,
    isLoading: MutableState<Boolean>, db: AppDatabase, serverContacts: MutableState<List<ContactUiModel>>,
    onNavigateToChat: (String, String, String) -> Unit
) {
    isAddingContact.value = true
    try {
        // Trims whitespace and drops one leading @, so " @user " searches for "user".
        val searchTerm = newContactUsername.value.trim().removePrefix("@")
        val searchResult = apiService.searchUsers(searchTerm).body()?.firstOrNull()
        if (searchResult == null) {
            Toast.makeText(context, "Usuário não encontrado", Toast.LENGTH_SHORT).show()
            return
        }
        // A null or blank display name falls back to the username.
        val displayName = searchResult.displayName.takeIf { !it.isNullOrBlank() } ?: searchResult.username
        apiService.addContact(AddContactRequest(searchResult.id))
        Toast.makeText(context, "$displayName adicionado aos contatos!", Toast.LENGTH_SHORT).show()
        showAddContactDialog.value = false
        newContactUsername.value = ""
        loadContacts(scope, context, apiService, isLoading, db, serverContacts)
        startChatWithUser(scope, onNavigateToChat, apiService, context, db, isLoading,
            searchResult.id, displayName, searchResult.username, searchResult.avatarUrl)
    } catch (e: Exception) {
        Toast.makeText(context, "Erro: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs on every exit, including the not-found return and any exception, so the flag is
        // always reset.
        isAddingContact.value = false
    }
}
