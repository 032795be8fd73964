/*
 * Applies an incoming reaction to a status in local state, for both the main status list and the
 * open viewer's list, with no server call. One reaction with a UTC timestamp is built and shared
 * by both lists. In each list, only the status whose id matches is copied with new reactions, and
 * the others pass through unchanged.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState

import com.valvavo.app.data.remote.model.StatusDto
import com.valvavo.app.data.remote.model.StatusReactionDto

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

internal fun onStatusReaction(
    fromUserId: String,
    fromUsername: String,
    displayName: String,
    avatarUrl: String,
    emoji: String,
    statusesList: MutableState<List<StatusDto>>,
    statusId: String,
    activeStatusViewerList: MutableState<List<StatusDto>?>,
) {
    // Timestamp is formatted in UTC, as the pattern's literal 'Z' says.
    val newReaction = StatusReactionDto(
        userId = fromUserId,
        username = fromUsername,
        displayName = displayName,
        avatarUrl = avatarUrl,
        emoji = emoji,
        createdAt = SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.US,
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date()),
    )
    // Update in statuses list
    statusesList.value = statusesList.value.map { status ->
        if (status.id == statusId) {
            // Drops any earlier reaction by the same user, then appends the new one. For example,
            // reactions [A, B] become [B, A'] when A reacts again. Null reactions become a list
            // with just the new reaction.
            val updatedReactions = status.reactions
                ?.filter { it.userId != fromUserId }
                .orEmpty() + newReaction
            status.copy(reactions = updatedReactions)
        } else status
    }
    // A null viewer list stays null, because ?.map skips it. If no status has a matching id, both
    // lists keep their contents, though they are still reassigned.
    activeStatusViewerList.value = activeStatusViewerList.value?.map { status ->
        if (status.id == statusId) {
            val updatedReactions = status.reactions
                ?.filter { it.userId != fromUserId }
                .orEmpty() + newReaction
            status.copy(reactions = updatedReactions)
        } else status
    }
}
