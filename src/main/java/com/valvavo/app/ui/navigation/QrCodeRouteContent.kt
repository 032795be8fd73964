package com.valvavo.app.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valvavo.app.ui.contacts.QRCodeScreen

internal class QrCodeRouteContent(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The name is encoded, so a slash or other route-reserved character stays in its segment.
        QRCodeScreen(onBack = { navController.popBackStack() }, onAddedSuccessfully = { convId, userId, name -> navController.navigate("chat/$convId/$userId/${Uri.encode(name)}") })
    }
}
