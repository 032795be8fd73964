/*
 * Used for home after a decline; removes the popUpTo target as well.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.PopUpToBuilder

internal object IncomingCallHomePopUpToInclusive : (PopUpToBuilder) -> Unit {

    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
