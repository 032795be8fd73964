/*
 * Starts the outgoing call through CallViewModel before navigating to active_call, in that order.
 * The avatar may be null and is passed on unchanged.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

import com.valvavo.app.ui.call.CallViewModel

import kotlin.Unit

internal class StartCallAndNavigate(
    private val callViewModel: CallViewModel,
    private val navController: NavHostController
) : (String, String, String, String?) -> Unit {
    override fun invoke(userId: String, displayName: String, username: String, avatar: String?) {
        callViewModel.startOutgoingCall(userId, displayName, username, avatar)
        navController.navigate("active_call")
    }
}
