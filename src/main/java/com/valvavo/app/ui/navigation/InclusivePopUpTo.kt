/*
 * A reusable popUpTo option that also removes the target destination itself from the back stack.
 */
package com.valvavo.app.ui.navigation

import androidx.navigation.PopUpToBuilder

internal object InclusivePopUpTo : Function1<PopUpToBuilder, Unit> {
    public override fun invoke(builder: PopUpToBuilder) {
        builder.inclusive = true
    }
}
