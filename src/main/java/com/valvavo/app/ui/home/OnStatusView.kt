/*
 * Records locally that a user viewed a status, in both the main status list and the open viewer's
 * list. One view entry stamped with the current UTC time is built and placed in both lists.
 * Statuses with a matching id are copied with updated views, and all others pass through
 * unchanged.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState

import com.valvavo.app.data.remote.model.StatusDto
import com.valvavo.app.data.remote.model.StatusViewDto

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal fun onStatusView(
    fromUserId: String,
    fromUsername: String,
    displayName: String,
    avatarUrl: String,
    statusesList: MutableState<List<StatusDto>>,
    statusId: String,
    activeStatusViewerList: MutableState<List<StatusDto>?>,
) {
    // viewedAt is formatted in UTC, as the literal 'Z' suffix says.
    val newView = StatusViewDto(
        userId = fromUserId,
        username = fromUsername,
        displayName = displayName,
        avatarUrl = avatarUrl,
        viewedAt = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US,
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
    )
    statusesList.value = statusesList.value.map { status ->
        if (status.id == statusId) {
            // Removes any earlier view by the same user before appending, so a repeat view moves
            // that user to the end with a fresh viewedAt. For example, views [A, B] become [B, A]
            // when A views again. Null views become a single entry.
            val updatedViews = status.views
                ?.filter { it.userId != fromUserId }
                .orEmpty() + newView
            status.copy(views = updatedViews)
        } else status
    }
    // A null viewer list stays null, since ?.map skips it, so this applies only while the viewer
    // list is set.
    activeStatusViewerList.value = activeStatusViewerList.value?.map { status ->
        if (status.id == statusId) {
            val updatedViews = status.views
                ?.filter { it.userId != fromUserId }
                .orEmpty() + newView
            status.copy(views = updatedViews)
        } else status
    }
}
