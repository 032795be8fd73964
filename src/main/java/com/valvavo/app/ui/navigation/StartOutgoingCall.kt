package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

import com.valvavo.app.ui.call.CallViewModel


/** Inicia uma chamada saída e navega para a tela de chamada ativa. */
private class StartOutgoingCall(
    private val callVm: CallViewModel,
    private val nav: NavHostController
) : (String, String, String, String?) -> Unit {
    override fun invoke(
        userId: String,
        displayName: String,
        username: String,
        avatarUrl: String?
    ) {
        // The call is started before navigating, so the active call screen finds the call state
        // already set.
        callVm.startOutgoingCall(userId, displayName, username, avatarUrl)
        // Pushes active_call without popping, so back returns to the screen that started the call.
        nav.navigate("active_call")
    }
}
