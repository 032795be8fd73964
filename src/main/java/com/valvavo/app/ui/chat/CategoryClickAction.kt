/*
 * Click callback that writes its fixed category index into the shared selection MutableState.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class CategoryClickAction(
    private val index: Int,
    private val selectedCategoryIndex: MutableState<Int>,
) : Function0<Unit> {
    override fun invoke() {
        selectedCategoryIndex.value = index
    }
}
