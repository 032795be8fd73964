/*
 * Holds the access token and a refresh token that may be absent.
 */
package com.valvavo.app.data.remote.model

data class TokensDto(
    val accessToken: String,
    val refreshToken: String? = null
)
