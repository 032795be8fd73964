/*
 * Accepting opens the active call and drops the incoming call screen from the stack.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavHostController

class IncomingCallAcceptAction(
    private val navController: NavHostController,
) : () -> Unit {

    override fun invoke() {
        navController.navigate("active_call", IncomingCallAcceptOptions)
    }
}
