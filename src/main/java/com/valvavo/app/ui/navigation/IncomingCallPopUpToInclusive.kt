/*
 * Makes popping up to incoming_call remove that entry itself too.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.PopUpToBuilder

internal object IncomingCallPopUpToInclusive : (PopUpToBuilder) -> Unit {

    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
