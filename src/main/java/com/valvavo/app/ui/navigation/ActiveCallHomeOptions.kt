package com.valvavo.app.ui.navigation

import androidx.navigation.NavOptionsBuilder

/**
 * Options for leaving an active call: pops everything and removes the root entry too.
 */
internal object ActiveCallHomeOptions : (NavOptionsBuilder) -> Unit {

    // Destination id 0 clears the whole back stack.
    override fun invoke(options: NavOptionsBuilder) {
        // With inclusive set, nothing stays under "home", so back from there leaves the host.
        return options.popUpTo(0, ActiveCallPopUpToInclusive)
    }
}
