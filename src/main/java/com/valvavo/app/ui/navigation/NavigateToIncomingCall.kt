package com.valvavo.app.ui.navigation

import androidx.navigation.NavOptionsBuilder

/** Remove da pilha a tela de chamada recebida e as entradas acima dela. */
private object NavigateToIncomingCall : (NavOptionsBuilder) -> Unit {
    override fun invoke(opts: NavOptionsBuilder) {
        // Inclusive true also removes the incoming call screen, so back never returns to it.
        opts.popUpTo("incoming_call") { inclusive = true }
    }
}
