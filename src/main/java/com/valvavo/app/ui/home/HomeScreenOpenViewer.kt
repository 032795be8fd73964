/*
 * When invoked, builds the list for the status viewer and writes it, with the position to start
 * from, into the shared Compose states.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.model.StatusDto

internal class HomeScreenOpenViewer(
    private val userStatuses: List<StatusDto>,
    private val myStatuses: List<StatusDto>,
    private val contactsStatuses: List<StatusDto>,
    private val activeStatusViewerList: MutableState<List<StatusDto>?>,
    private val activeStatusViewerInitialIndex: MutableIntState
) : () -> Unit {
    override fun invoke() {
        val combined = mutableListOf<StatusDto>().apply {
            // The user's own statuses come first. groupBy then keeps the userId order in which
            // each contact first appears, so each contact's statuses end up next to each other.
            if (myStatuses.isNotEmpty()) addAll(myStatuses)
            contactsStatuses.groupBy { it.userId }.forEach { (_, statuses) -> addAll(statuses) }
        }
        val startId = userStatuses.firstOrNull()?.id
        // indexOfFirst gives -1 when userStatuses is empty or its first id is not in the combined
        // list, so the viewer then starts at 0.
        val startIndex = combined.indexOfFirst { it.id == startId }.coerceAtLeast(0)
        activeStatusViewerList.value = combined.ifEmpty { userStatuses }
        activeStatusViewerInitialIndex.intValue = startIndex
    }
}
