/*
 * A no-argument callback that hides the viewers sheet by clearing its visibility flag.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class CloseViewersSheetFromList(private val showViewersSheet: MutableState<Boolean>) :
    Function0<Unit> {
    override fun invoke() {
        showViewersSheet.value = false
    }
}
