/*
 * Fetches the session list from the API into shared state, replacing the list only when the
 * response succeeds and carries a body.
 */
package com.valvavo.app.ui.settings

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.SessionDto

suspend fun loadSessions(apiService: ApiService, activeSessionsList: MutableState<List<SessionDto>>, isLoadingSessions: MutableState<Boolean>) {
    try {
        val resp = apiService.getSessions()
        if (resp.isSuccessful && resp.body() != null) {
            activeSessionsList.value = resp.body()!!
        }
    } catch (_: Exception) {} finally {
        isLoadingSessions.value = false
    }
}
