package com.valvavo.app.ui.navigation

import androidx.navigation.NavOptionsBuilder

// Clears the back stack up to and including the welcome screen.
internal object RegisterHomeOptions : (NavOptionsBuilder) -> Unit {
    /**
     * Once registered, welcome is gone, so back from home cannot reach the auth screens.
     */
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("welcome", RegisterPopUpInclusive)
    }
}
