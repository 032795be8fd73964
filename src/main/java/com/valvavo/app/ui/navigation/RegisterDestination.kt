/*
 * Renders the registration screen with two exits built on the shared NavHostController. Backing
 * out pops the top entry. A successful registration opens home and clears the back stack up to and
 * including the welcome entry.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valvavo.app.ui.auth.AuthViewModel
import com.valvavo.app.ui.auth.RegisterScreen

internal class RegisterDestination(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController
) {
    @Composable
    fun Content(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RegisterScreen(
            viewModel = authViewModel,
            onBack = RegisterPopBack(navController),
            onRegisterSuccess = NavigateToHomeFromRegister(navController)
        )
    }
}
