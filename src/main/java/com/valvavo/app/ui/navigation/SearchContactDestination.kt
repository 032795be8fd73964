/*
 * Renders contact search, wiring its back, open-chat and QR callbacks to actions on one shared
 * navigation controller.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valvavo.app.ui.contacts.SearchContactScreen

class SearchContactDestination(
    private val navController: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry
    ) {
        // Open chat receives conversation, contact id and name and builds the chat route from
        // them; QR pushes qr_code.
        SearchContactScreen(
            onBack = SearchBackAction(navController),
            onNavigateToChat = SearchNavigateToChatAction(navController),
            onShowQr = SearchQrAction(navController),
        )
    }
}
