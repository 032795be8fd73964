/*
 * Generic result with a success flag plus an optional message and error.
 */
package com.valvavo.app.data.remote.model

data class BaseResponse(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null
)
