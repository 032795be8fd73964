package com.valvavo.app.ui.home

import android.content.Context

import androidx.compose.runtime.MutableState

import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.StatusDto

/**
 * Removes the status locally only after the server confirms deletion; on a failed response or
 * exception both lists stay unchanged and a failure toast is shown.
 */
internal suspend fun deleteStatus(
    apiService: ApiService,
    statusId: String,
    context: Context,
    statusesList: MutableState<List<StatusDto>>,
    activeStatusViewerList: MutableState<List<StatusDto>?>
) {
    try {
        val response = apiService.deleteStatus(statusId)
        if (response.isSuccessful) {
            statusesList.value = statusesList.value.filter { it.id != statusId }
            // A null viewer list stays null, and the emptiness check below turns an emptied list
            // into null too.
            activeStatusViewerList.value =
                activeStatusViewerList.value?.filter { it.id != statusId }
            // Close the viewer once no statuses are left in it
            if (activeStatusViewerList.value.isNullOrEmpty()) {
                activeStatusViewerList.value = null
            }
            android.widget.Toast.makeText(context, "Flash excluído", android.widget.Toast.LENGTH_SHORT).show()
        } else {
            android.widget.Toast.makeText(context, "Falha ao excluir Flash", android.widget.Toast.LENGTH_SHORT).show()
        }
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        android.widget.Toast.makeText(context, "Falha ao excluir Flash", android.widget.Toast.LENGTH_SHORT).show()
    }
}
