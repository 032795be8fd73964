/*
 * Text-field change callback that writes each new value straight into the shared search query
 * state.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState

internal class MusicPickerSearchQueryChange(private val searchQuery: MutableState<String>) :
    (String) -> Unit {
    override operator fun invoke(it: String) {
                    searchQuery.value = it
                }
}
