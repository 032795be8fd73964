/*
 * Supplies the virtual-number sign-in destination. It hands the auth view model to the screen and
 * sends its back and success actions to the navigation controller.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valvavo.app.ui.auth.AuthViewModel
import com.valvavo.app.ui.auth.VirtualNumberAuthScreen

internal class VirtualNumberAuthRouteContent(private val authViewModel: AuthViewModel, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // On success, home is pushed and, when welcome is on the stack, every entry up to and
        // including welcome is popped, so back from home does not return to the sign-in flow.
        VirtualNumberAuthScreen(authViewModel = authViewModel, onBack = { navController.popBackStack() }, onSuccess = { navController.navigate("home") { popUpTo("welcome") { inclusive = true } } })
    }
}
