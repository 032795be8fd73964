/*
 * Hides the viewers sheet by setting its shared visibility flag to false.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState
import kotlin.Unit

internal class CloseViewersSheet(private val showViewersSheet: MutableState<Boolean>) : Function0<Unit> {
    override fun invoke() {
        showViewersSheet.value = false
    }
}
