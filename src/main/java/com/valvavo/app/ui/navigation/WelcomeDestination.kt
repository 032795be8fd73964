/*
 * Shows the welcome screen as a navigation destination. It clears the auth view model state when
 * the screen appears and sends each of the screen's three choices to its own route.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.valvavo.app.ui.auth.AuthViewModel
import com.valvavo.app.ui.auth.WelcomeScreen

@Composable
internal fun WelcomeDestination(
    authViewModel: AuthViewModel,
    navController: NavHostController,
    animatedScope: AnimatedContentScope,
    backStackEntry: NavBackStackEntry
) {
    // Because the key is Unit, the reset runs once each time this destination enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { authViewModel.resetState() }
    WelcomeScreen(
        onNavigateToVirtualLogin = { navController.navigate("virtual_number_auth") },
        onNavigateToLogin = { navController.navigate("login") },
        onNavigateToRegister = { navController.navigate("register") }
    )
}
