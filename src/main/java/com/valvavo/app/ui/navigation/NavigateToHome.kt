package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController
import androidx.navigation.NavOptionsBuilder

/** Remove da pilha as entradas acima da home, mantendo a home. */
private object PopUpToHome : (NavOptionsBuilder) -> Unit {
    override fun invoke(builder: NavOptionsBuilder) {
        // With inclusive false the home entry survives; a home route absent from the stack means
        // nothing is popped.
        builder.popUpTo("home") { inclusive = false }
    }
}

/**
 * Callback that opens "home" after login, applying the pop-up rules in HomeNavOptions.
 */
internal class NavigateToHome(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("home", HomeNavOptions)
    }
}
