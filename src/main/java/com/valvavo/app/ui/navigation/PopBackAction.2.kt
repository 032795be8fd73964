package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

/**
 * Plain back action. It pops the top entry and does not check the result.
 */
class PopBackAction(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke() {
        navController.popBackStack()
    }
}
