/*
 * Back from search pops one entry, ignoring whether anything was popped.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

class SearchBackAction(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke() {
        navController.popBackStack()
    }
}
