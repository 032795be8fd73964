/*
 * A no-argument callback that pops the top entry off the given controller's back stack.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

internal class AuthPopBackStack(private val navController: NavHostController) : Function0<Unit> {
    public override fun invoke() {
        navController.popBackStack()
    }
}
