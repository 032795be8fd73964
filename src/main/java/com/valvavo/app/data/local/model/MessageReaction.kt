/*
 * Pairs an emoji with the userId that reacted and an optional username.
 */
package com.valvavo.app.data.local.model

data class MessageReaction(
    val emoji: String,
    val userId: String,
    val username: String? = null
)
