/*
 * Shows the search icon button, which ends search mode and clears the query and results when
 * tapped.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valvavo.app.data.remote.model.UserDto

@Composable
internal fun SearchIconContent(
    isSearchActive: MutableState<Boolean>,
    searchQuery: MutableState<String>,
    remoteSearchResults: MutableState<List<UserDto>>,
) {
    // The remember call has no keys, so the action keeps the first three state objects it received
    // for as long as this composable stays in composition.
    IconButton(
        onClick = remember { ClearSearchAction(isSearchActive, searchQuery, remoteSearchResults) },
        content = searchIconButtonContent
    )
}
