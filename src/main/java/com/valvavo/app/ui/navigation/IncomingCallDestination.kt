/*
 * Renders the incoming call screen on the shared call view model, with accept moving to the active
 * call and decline going back.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valvavo.app.ui.call.CallViewModel
import com.valvavo.app.ui.call.IncomingCallScreen

class IncomingCallDestination(
    private val callViewModel: CallViewModel,
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry
    ) {
        // Accepting replaces this entry, so a later decline sees another route and does nothing.
        IncomingCallScreen(
            viewModel = callViewModel,
            onAccept = IncomingCallAcceptAction(navController),
            onDecline = IncomingCallDeclineAction(navController),
        )
    }
}
