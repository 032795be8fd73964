/*
 * Opens home through RegisterHomeOptions, which removes everything above and including the welcome
 * entry.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToHomeFromRegister(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("home", RegisterHomeOptions)
    }
}
