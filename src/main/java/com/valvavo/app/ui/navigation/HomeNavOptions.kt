package com.valvavo.app.ui.navigation

import androidx.navigation.NavOptionsBuilder

/**
 * Options for entering home: pops back to the "welcome" entry, with the pop-up settings taken from
 * InclusivePopUpTo.
 */
internal object HomeNavOptions : (NavOptionsBuilder) -> Unit {
    override fun invoke(options: NavOptionsBuilder) {
        options.popUpTo("welcome", InclusivePopUpTo)
    }
}
