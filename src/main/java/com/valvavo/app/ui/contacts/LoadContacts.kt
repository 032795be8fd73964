package com.valvavo.app.ui.contacts

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.local.entity.ContactEntity
import com.valvavo.app.data.remote.ApiService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Linha da tabela de contatos como o item da tela; o apelido local vence o nome do servidor. */
internal fun ContactEntity.toContactUiModel() =
    ContactUiModel(contactUserId, customName ?: displayName, username, avatarUrl, bio)

/** Contatos salvos no aparelho, já na forma da tela. */
internal suspend fun localContacts(db: AppDatabase): List<ContactUiModel> =
    db.contactDao().getAllContacts().map { it.toContactUiModel() }

/**
 * Busca os contatos do servidor, grava-os no banco local e mostra o que o banco guarda. Sem rede,
 * a lista fica com os contatos já salvos.
 */
internal fun loadContacts(
    scope: CoroutineScope,
    context: Context,
    apiService: ApiService,
    isLoading: MutableState<Boolean>,
    db: AppDatabase,
    serverContacts: MutableState<List<ContactUiModel>>
) {
    scope.launch {
        isLoading.value = true
        try {
            val resp = apiService.getContacts()
            val remote = resp.body()
            if (resp.isSuccessful && remote != null) insertRemoteContacts(remote, db)
        } catch (e: Exception) {
            Toast.makeText(context, "Sem conexão: mostrando contatos salvos", Toast.LENGTH_SHORT).show()
        }
        try {
            serverContacts.value = localContacts(db)
        } finally {
            isLoading.value = false
        }
    }
}
