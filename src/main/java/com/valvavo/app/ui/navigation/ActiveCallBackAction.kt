/*
 * Leaves the active call screen by popping it, falling back to a cleared stack with home.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

class ActiveCallBackAction(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke() {
        val currentRoute = navController.currentBackStackEntry?.destination?.route
        // A repeat click after the screen is gone then pops nothing else.
        if (currentRoute != "active_call") {
            return
        }
        val popped = navController.popBackStack()
        if (!popped || navController.currentBackStackEntry == null) {
            navController.navigate("home", ActiveCallHomeOptions)
        }
    }
}
