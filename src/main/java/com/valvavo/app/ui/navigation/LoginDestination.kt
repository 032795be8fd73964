/*
 * Renders the login screen and gives it one callback object for each outcome: registration,
 * recovery, terms, privacy or home. Each callback is built on every composition from the same
 * AuthViewModel and NavHostController, so all of them act on one back stack.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valvavo.app.ui.auth.AuthViewModel
import com.valvavo.app.ui.auth.LoginScreen

/**
 * Both fields are shared by every callback this class creates.
 */
internal class LoginDestination(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A successful login goes to home through HomeNavOptions, so how far the back stack is
        // cleared depends on InclusivePopUpTo.
        LoginScreen(
            viewModel = authViewModel,
            onRegisterClick = AuthNavigateRegister(navController),
            onRecoveryClick = AuthNavigateRecovery(navController),
            onTermsLoginClick = OpenTermsAction(navController),
            onPrivacyLoginClick = OpenPrivacyAction(navController),
            onLoginSuccess = NavigateToHome(navController)
        )
    }
}
