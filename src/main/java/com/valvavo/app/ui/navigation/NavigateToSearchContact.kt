/*
 * Pushes the search_contact route with default options, leaving existing entries in place.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

internal class NavigateToSearchContact(private val navController: NavHostController) : () -> Unit {
    override fun invoke() {
        navController.navigate("search_contact")
    }
}
