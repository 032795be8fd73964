/*
 * Renders the active call screen for its route on the shared call view model, with back handled by
 * ActiveCallBackAction.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valvavo.app.ui.call.ActiveCallScreen
import com.valvavo.app.ui.call.CallViewModel

class ActiveCallDestination(
    private val callViewModel: CallViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry
    ) {
        // Scope and back stack entry go unused; each recomposition builds a fresh back action over
        // the same controller.
        ActiveCallScreen(
            viewModel = callViewModel,
            onBack = ActiveCallBackAction(navController),
        )
    }
}
