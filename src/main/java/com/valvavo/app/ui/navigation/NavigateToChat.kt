package com.valvavo.app.ui.navigation

import android.net.Uri
import androidx.navigation.NavHostController

import kotlin.Unit

internal class NavigateToChat(private val navController: NavHostController) : (String, String, String) -> Unit {
    override fun invoke(convId: String, userId: String, name: String) {
        // The name is encoded, so a "/" in it does not change the segment split.
        navController.navigate("chat/$convId/$userId/${Uri.encode(name)}")
    }
}
