/*
 * Maps one status entry from JSON through Gson, reading snake_case keys such as user_id and
 * expires_at into camelCase properties. It nests optional reactions and views lists of their own
 * DTO types.
 */
package com.valvavo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Some parameters have no default, so Kotlin generates no no-arg constructor. The default values
 * shown here then apply only to Kotlin callers, not when Gson builds the object.
 */
data class StatusDto(
    val id: String,
    @SerializedName("user_id") val userId: String,
    @SerializedName("display_name") val displayName: String,
    val username: String,
    @SerializedName("avatar_url") val avatarUrl: String? = null,
    @SerializedName("content_type") val contentType: String,
    val content: String,
    val caption: String? = null,
    @SerializedName("background_color") val backgroundColor: String? = null,
    @SerializedName("created_at") val createdAt: String,
    @SerializedName("expires_at") val expiresAt: String? = null,
    val reactions: List<StatusReactionDto>? = null,
    val views: List<StatusViewDto>? = null
)
