/*
 * Wraps a navigation controller in a no-argument callback that opens the recovery route.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

internal class AuthNavigateRecovery(private val navController: NavHostController) : Function0<Unit> {
    public override fun invoke() {
        navController.navigate("recovery")
    }
}
