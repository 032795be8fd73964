/*
 * Removes a contact on the server first, then clears its local data and drops it from the
 * displayed list, reporting the outcome with a toast.
 */
package com.valvavo.app.ui.contacts

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteContactCoroutine(apiService: ApiService, toDel: ContactUiModel, context: Context, db: AppDatabase, serverContacts: MutableState<List<ContactUiModel>>) {
    try {
        // If this call throws, the local cleanup and list update are skipped and only the error
        // toast shows.
        apiService.removeContact(toDel.userId)
        // Database work runs on the IO dispatcher, and the code after this block continues in the
        // caller's context.
        withContext(Dispatchers.IO) {
            clearConversationData(db, toDel)
        }
        serverContacts.value = serverContacts.value.filter { it.userId != toDel.userId }
        Toast.makeText(context, "Contato excluído com sucesso", Toast.LENGTH_SHORT).show()
    } catch (e: Exception) {
        Toast.makeText(context, "Erro ao excluir contato", Toast.LENGTH_SHORT).show()
    }
}
