package com.valvavo.app.ui.navigation

import androidx.navigation.NavOptionsBuilder

/** Remove da pilha as entradas acima da home, mantendo a home. */
private object NavigateToHome : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        // With inclusive false the home entry survives; a home route absent from the stack means
        // nothing is popped.
        builder.popUpTo("home") { inclusive = false }
    }
}
