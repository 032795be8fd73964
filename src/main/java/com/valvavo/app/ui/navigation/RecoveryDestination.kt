/*
 * Renders the recovery screen with two exits built on the shared NavHostController. Backing out
 * pops the top entry. A successful recovery opens login and drops the recovery entry from the back
 * stack through RecoveryLoginOptions.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valvavo.app.ui.auth.AuthViewModel
import com.valvavo.app.ui.auth.RecoveryScreen

internal class RecoveryDestination(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RecoveryScreen(
            viewModel = authViewModel,
            onBack = RecoveryPopBack(navController),
            onRecoverySuccess = NavigateToLogin(navController)
        )
    }
}
