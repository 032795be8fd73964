/*
 * Supplies the settings destination's content and routes its back, backup-restore and logout
 * actions through the navigation controller.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valvavo.app.ui.auth.AuthViewModel
import com.valvavo.app.ui.settings.SettingsScreen

internal class SettingsRouteContent(private val navController: NavHostController, private val authViewModel: AuthViewModel) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Logout first resets the auth view model's state. It then opens welcome with popUpTo(0)
        // inclusive applied, so entries are popped before welcome is pushed.
        SettingsScreen(onBack = { navController.popBackStack() }, onOpenBackupRestore = { navController.navigate("backup_restore") }, onLogout = { authViewModel.resetState()
            navController.navigate("welcome") { popUpTo(0) { inclusive = true } } })
    }
}
