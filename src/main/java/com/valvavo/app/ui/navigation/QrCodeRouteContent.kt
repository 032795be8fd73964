package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valvavo.app.ui.contacts.QRCodeScreen

internal class QrCodeRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Values are interpolated raw into the route, so a name containing a slash or other
        // route-reserved character changes the path segments.
        QRCodeScreen(onBack = { navController.popBackStack() }, onAddedSuccessfully = { convId, userId, name -> navController.navigate("chat/$convId/$userId/$name") })
    }
}
