package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

/** Volta para a entrada anterior da pilha de navegação. */
class PopBackAction(
    private val navController: NavHostController
) : () -> Unit {
    override fun invoke() {
        // Return value is ignored; an empty stack leaves navigation unchanged.
        navController.popBackStack()
    }
}
