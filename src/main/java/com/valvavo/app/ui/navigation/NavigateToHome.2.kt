package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

/**
 * Callback that opens "home" after login, applying the pop-up rules in HomeNavOptions.
 */
internal class NavigateToHome(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("home", HomeNavOptions)
    }
}
