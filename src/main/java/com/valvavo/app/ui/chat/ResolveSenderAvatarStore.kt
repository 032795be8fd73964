/*
 * Stores the profile's avatar URL under the sender id, even when that URL is null.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.remote.model.UserDto

internal fun storeSenderAvatar(
    resolvedSenderAvatars: MutableMap<String, String?>,
    senderId: String,
    body: UserDto
) {
    resolvedSenderAvatars[senderId] = body.avatarUrl
}
