/*
 * Pairs the returned user record with its token set from one login.
 */
package com.valvavo.app.data.remote.model

data class LoginResponse(
    val user: UserDto,
    val tokens: TokensDto
)
