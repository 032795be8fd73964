/*
 * Declining pops the incoming call screen, opening home on a cleared stack when nothing remains.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

class IncomingCallDeclineAction(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke() {
        val currentRoute = navController.currentBackStackEntry?.destination?.route
        // Other routes are left alone, so a late decline cannot pop them.
        if (currentRoute != "incoming_call") {
            return
        }
        val popped = navController.popBackStack()
        if (!popped || navController.currentBackStackEntry == null) {
            navController.navigate("home", IncomingCallHomeOptions)
        }
    }
}
