package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

/** Volta para a entrada anterior da pilha de navegação. */
class PopBackAction(
    private val children: NavHostController
) : () -> Unit {
    override fun invoke() {
        // Return value is ignored; an empty stack leaves navigation unchanged.
        children.popBackStack()
    }
}
