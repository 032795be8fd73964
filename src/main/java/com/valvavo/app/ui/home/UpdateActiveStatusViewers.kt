package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.model.StatusDto

/** Updates statusesList and resolves activeStatusViewer from fresh list by same id to avoid stale viewer. */
suspend fun updateActiveStatusViewers(
    freshList: List<StatusDto>,
    statusesList: MutableState<List<StatusDto>>,
    activeStatusViewerList: MutableState<List<StatusDto>?>,
) {
    // The list is published first, and the viewer list is then rebuilt from it.
    statusesList.value = freshList
    activeStatusViewerList.value?.let { current ->
        val ids = current.map { it.id }.toSet()
        // Viewer entries are re-fetched from freshList by id, so statuses removed on the server
        // drop out of the viewer. Order follows freshList.
        activeStatusViewerList.value = freshList.filter { it.id in ids }
    }
}
