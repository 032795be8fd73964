/*
 * Replaces any earlier label stored for the same sender id.
 */
package com.valvavo.app.ui.chat

internal fun storeSenderName(
    resolvedUserNames: MutableMap<String, String>,
    senderId: String,
    resolved: String
) {
    resolvedUserNames[senderId] = resolved
}
