/*
 * Shows a chat for the conversation, contact and name read from the route's arguments, with back
 * popping one entry and calling routed through StartCallAndNavigate.
 */
package com.valvavo.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.valvavo.app.ui.call.CallViewModel
import com.valvavo.app.ui.chat.ChatScreen
import com.valvavo.app.ui.chat.ChatViewModel

class ChatDestination(
    private val chatViewModel: ChatViewModel,
    private val navController: NavHostController,
    private val callViewModel: CallViewModel,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(
        scope: AnimatedContentScope,
        backStack: NavBackStackEntry
    ) {
        // An absent argument becomes an empty string instead of null, so ChatScreen always gets
        // non-null values.
        val convId = backStack.arguments?.getString("convId") ?: ""
        val userId = backStack.arguments?.getString("userId") ?: ""
        val name = backStack.arguments?.getString("name") ?: ""
        // The call view model goes only to the call action, not to the chat screen.
        ChatScreen(
            conversationId = convId,
            contactId = userId,
            contactName = name,
            viewModel = chatViewModel,
            onBack = PopBackAction(navController),
            onCall = StartCallAndNavigate(callViewModel, navController),
        )
    }
}
