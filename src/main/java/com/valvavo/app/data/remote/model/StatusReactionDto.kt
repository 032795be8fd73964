package com.valvavo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** A reaction to a status; createdAt is an ISO-8601 instant. */
data class StatusReactionDto(
    val userId: String,
    val username: String,
    val displayName: String,
    @SerializedName(value = "avatarUrl", alternate = ["avatar"])
    val avatarUrl: String? = null,
    @SerializedName(value = "emoji", alternate = ["reaction"])
    val emoji: String,
    @SerializedName(value = "createdAt", alternate = ["time"])
    val createdAt: String? = null
)
