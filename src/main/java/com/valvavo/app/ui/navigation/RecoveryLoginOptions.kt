package com.valvavo.app.ui.navigation

import androidx.navigation.NavOptionsBuilder

// Removes the recovery screen itself from the back stack.
internal object RecoveryLoginOptions : (NavOptionsBuilder) -> Unit {
    /**
     * Recovery is removed, so back from login never reopens the finished recovery screen.
     */
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("recovery", RecoveryPopUpInclusive)
    }
}
