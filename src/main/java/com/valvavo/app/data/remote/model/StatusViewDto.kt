package com.valvavo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/** A view of a status; viewedAt is an ISO-8601 instant. */
data class StatusViewDto(
    val userId: String,
    val username: String,
    val displayName: String,
    @SerializedName(value = "avatarUrl", alternate = ["avatar"])
    val avatarUrl: String? = null,
    val viewedAt: String? = null
)
