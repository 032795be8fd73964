package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class CloseViewersSheet(private val showViewersSheetDelegate: MutableState<Boolean>) : Lambda<Unit>(0),
    Function0<Unit> {
    override fun invoke() {
        // Hides the viewers sheet. The same state is also cleared by CloseViewersSheetFromList.
        showViewersSheetDelegate.value = false
    }
}
