/*
 * Stores the chosen emoji for the confirmation label, then passes the status id, its user id and
 * the emoji to the callback, if there is one.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.model.StatusDto

internal fun reactWithEmoji(
    emoji: String,
    onReactToStatus: ((String, String, String) -> Unit)?,
    pageStatus: StatusDto,
    reactionSentEmoji: MutableState<String?>
) {
    reactionSentEmoji.value = emoji
    onReactToStatus?.invoke(pageStatus.id, pageStatus.userId, emoji)
}
