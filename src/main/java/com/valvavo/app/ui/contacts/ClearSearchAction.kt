/*
 * Resets contact search in one call by turning search mode off, clearing the query and emptying
 * the remote results.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.model.UserDto

internal class ClearSearchAction(
    private val isSearchActive: MutableState<Boolean>,
    private val searchQuery: MutableState<String>,
    private val remoteSearchResults: MutableState<List<UserDto>>,
) : () -> Unit {

    override fun invoke() {
        isSearchActive.value = false
        searchQuery.value    = ""
        remoteSearchResults.value = emptyList()
    }
}
