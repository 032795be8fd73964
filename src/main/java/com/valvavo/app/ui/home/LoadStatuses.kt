package com.valvavo.app.ui.home

import android.util.Log
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.StatusDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reloads the Flash list from the server in its own coroutine on the given scope, then refreshes
 * the open viewer from the fresh list. A failed request keeps the lists as they are.
 */
internal fun loadStatuses(
    scope: CoroutineScope,
    apiService: ApiService,
    statusesList: MutableState<List<StatusDto>>,
    activeStatusViewerList: MutableState<List<StatusDto>?>
) {
    scope.launch {
        try {
            val response = apiService.getStatuses()
            val body = response.body()
            if (response.isSuccessful && body != null) {
                updateActiveStatusViewers(body, statusesList, activeStatusViewerList)
            }
        } catch (e: Exception) {
            Log.e("HomeScreen", "Erro ao carregar Flashes: ${e.message}")
        }
    }
}
