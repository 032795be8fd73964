package com.valvavo.app.ui.navigation

import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.remote.model.ConversationDto

import retrofit2.Response

/** Obtém ou cria conversa a partir de um usuário alvo. */
internal suspend fun fetchConversation(
    targetUserId: String
): Response<ConversationDto> {
    // Reads the API service from the application singleton, which must already be initialised
    // before this suspend call runs.
    val api = ValvaVoApp.instance.apiClient.apiService
    return api.getOrCreateConversation(
        mapOf("targetUserId" to targetUserId)
    )
}
