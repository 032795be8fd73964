/*
 * Sets inclusive so that RecoveryLoginOptions also removes the recovery entry it pops to.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.PopUpToBuilder

internal object RecoveryPopUpInclusive : (PopUpToBuilder) -> Unit {
    override fun invoke(popUpTo: PopUpToBuilder) {
        popUpTo.inclusive = true
    }
}
