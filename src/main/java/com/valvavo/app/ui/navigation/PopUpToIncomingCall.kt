package com.valvavo.app.ui.navigation

import androidx.navigation.NavOptionsBuilder

/** Remove da pilha a tela de chamada recebida e as entradas acima dela. */
private object PopUpToIncomingCall : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        // Inclusive true also removes the incoming call screen, so back never returns to it.
        options.popUpTo("incoming_call") { inclusive = true }
    }
}
