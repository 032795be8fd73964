/*
 * Supplies the content of the backup-and-restore destination. It shows the backup/restore screen
 * bound to the settings view model passed in, and its back action pops the stack.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valvavo.app.ui.settings.BackupRestoreScreen
import com.valvavo.app.ui.settings.SettingsViewModel

internal class BackupRestoreRouteContent(private val settingsViewModel: SettingsViewModel, private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The scope and entry arguments go unused, so the screen takes nothing from the route.
        BackupRestoreScreen(viewModel = settingsViewModel, onBack = { navController.popBackStack() })
    }
}
