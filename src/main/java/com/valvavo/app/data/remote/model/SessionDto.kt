/*
 * Describes one session as read or written by Gson. Each annotated field is written under its
 * snake_case key but also accepts the camelCase key as an alternate when read, while id keeps its
 * own name.
 */
package com.valvavo.app.data.remote.model

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin adds a no-arg constructor and Gson uses it. Keys
 * missing from the JSON then keep these defaults, such as isCurrent false and deviceName "Aparelho
 * Conectado".
 */
data class SessionDto(
    val id: String = "",
    @SerializedName(value = "user_id", alternate = ["userId"])
    val userId: String = "",
    @SerializedName(value = "device_name", alternate = ["deviceName"])
    val deviceName: String = "Aparelho Conectado",
    @SerializedName(value = "ip_address", alternate = ["ipAddress"])
    val ipAddress: String = "",
    @SerializedName(value = "last_active", alternate = ["lastActive"])
    val lastActive: String = "",
    @SerializedName(value = "created_at", alternate = ["createdAt"])
    val createdAt: String = "",
    @SerializedName(value = "is_current", alternate = ["isCurrent"])
    val isCurrent: Boolean = false
)
