package com.valvavo.app.ui.navigation

import androidx.navigation.NavOptionsBuilder

/**
 * Options for leaving after a declined call: pops everything and removes the root.
 */
internal object IncomingCallHomeOptions : (NavOptionsBuilder) -> Unit {

    // Destination id 0 clears the whole back stack.
    override fun invoke(options: NavOptionsBuilder) {
        // With inclusive set, "home" becomes the only entry left.
        return options.popUpTo(0, IncomingCallHomePopUpToInclusive)
    }
}
