package com.valvavo.app.data.remote.model

/** recoveryKey is shown once to the user; it is the only way back in without the password. */
data class RegisterResponse(
    val user: UserDto,
    val tokens: TokensDto,
    val recoveryKey: String
)
