/*
 * Handles a status-updated event by reloading statuses through loadStatuses with the same scope,
 * API service and both state holders, instead of patching them in place.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState

import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.StatusDto

import kotlinx.coroutines.CoroutineScope

internal fun onStatusUpdated(
    scope: CoroutineScope,
    apiService: ApiService,
    statusesList: MutableState<List<StatusDto>>,
    activeStatusViewerList: MutableState<List<StatusDto>?>,
) {
    loadStatuses(scope, apiService, statusesList, activeStatusViewerList)
}
