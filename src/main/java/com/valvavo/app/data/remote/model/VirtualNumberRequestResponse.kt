package com.valvavo.app.data.remote.model

/** The code to type on the verify step for a virtual number. */
data class VirtualNumberRequestResponse(
    val code: String
)
