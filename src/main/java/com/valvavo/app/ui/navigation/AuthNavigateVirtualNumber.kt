/*
 * A no-argument callback that pushes the virtual_number_auth route onto the given controller's
 * back stack.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

internal class AuthNavigateVirtualNumber(private val navController: NavHostController) : Function0<Unit> {
    public override fun invoke() {
        navController.navigate("virtual_number_auth")
    }
}
