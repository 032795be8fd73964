package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

import kotlin.Unit

internal class NavigateToChat(private val navController: NavHostController) : (String, String, String) -> Unit {
    override fun invoke(convId: String, userId: String, name: String) {
        // Values go into the path unencoded, so any "/" in them changes the segment split.
        navController.navigate("chat/$convId/$userId/$name")
    }
}
