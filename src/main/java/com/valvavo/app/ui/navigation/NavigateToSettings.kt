/*
 * Pushes the settings route with default options, so earlier back stack entries stay.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToSettings(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("settings")
    }
}
