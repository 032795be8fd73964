package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.UserDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Busca em andamento; cada tecla cancela a anterior (debounce).
private var remoteSearchJob: Job? = null

/**
 * Procura usuários no servidor 300 ms depois da última tecla. Menos de dois caracteres limpa os
 * resultados; uma falha de rede mantém os anteriores.
 */
internal fun searchRemoteUsers(
    scope: CoroutineScope,
    remoteSearchResults: MutableState<List<UserDto>>,
    apiService: ApiService,
    query: String
) {
    remoteSearchJob?.cancel()
    val term = query.trim().removePrefix("@")
    if (term.length < 2) {
        remoteSearchResults.value = emptyList()
        return
    }
    remoteSearchJob = scope.launch {
        delay(300)
        try {
            val resp = apiService.searchUsers(term)
            if (resp.isSuccessful) remoteSearchResults.value = resp.body() ?: emptyList()
        } catch (_: Exception) {
        }
    }
}
