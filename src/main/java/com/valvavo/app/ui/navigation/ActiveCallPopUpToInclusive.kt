/*
 * Makes popUpTo also remove its target, not only entries above it.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.PopUpToBuilder

internal object ActiveCallPopUpToInclusive : (PopUpToBuilder) -> Unit {

    override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
