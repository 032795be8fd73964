package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState

internal class MusicPickerSearchQueryChange(private val searchQueryDelegate: MutableState<String>) :
    (String) -> Unit {
    /**
     * Only stores the text; it never starts a search itself.
     */
    override operator fun invoke(it: String) {
                    searchQueryDelegate.value = it
                }
}
