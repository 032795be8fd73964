/*
 * Pushes the qr_code route on top, keeping search below it.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

class SearchQrAction(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke() {
        navController.navigate("qr_code")
    }
}
