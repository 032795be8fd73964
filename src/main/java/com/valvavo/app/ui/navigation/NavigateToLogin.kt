/*
 * Opens login through RecoveryLoginOptions, which removes the recovery entry and every entry above
 * it.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToLogin(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("login", RecoveryLoginOptions)
    }
}
