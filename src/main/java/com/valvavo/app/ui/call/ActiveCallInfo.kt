package com.valvavo.app.ui.call

/**
 * Dados da chamada em curso. remoteSdp guarda a oferta recebida até a chamada ser atendida.
 */
data class ActiveCallInfo(
    val contactUserId: String,
    val contactDisplayName: String,
    val contactUsername: String,
    val contactAvatarUrl: String?,
    val isOutgoing: Boolean,
    val remoteSdp: String? = null
)
