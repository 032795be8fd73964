/*
 * Pops the current top entry and discards the Boolean that popBackStack returns.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

internal class RecoveryPopBack(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
