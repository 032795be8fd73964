/*
 * Removes incoming_call and everything above it before the active call is pushed.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.NavOptionsBuilder

internal object IncomingCallAcceptOptions : (NavOptionsBuilder) -> Unit {

    override fun invoke(options: NavOptionsBuilder) {
        return options.popUpTo("incoming_call", IncomingCallPopUpToInclusive)
    }
}
