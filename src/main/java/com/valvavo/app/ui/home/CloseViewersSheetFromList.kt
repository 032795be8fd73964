package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

internal class CloseViewersSheetFromList(private val showViewersSheetDelegate: MutableState<Boolean>) :
    Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        // Same effect as CloseViewersSheet, but attached to the list's close path.
        showViewersSheetDelegate.value = false
    }
}
