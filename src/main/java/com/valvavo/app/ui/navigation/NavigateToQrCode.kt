/*
 * Pushes the qr_code route onto the back stack without any pop-up options.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToQrCode(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("qr_code")
    }
}
