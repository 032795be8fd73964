/*
 * Renders the contact search input as a controlled text field. The shown text always comes from
 * searchQuery, and each keystroke goes through SearchQueryChangeHandler.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.UserDto
import kotlinx.coroutines.CoroutineScope

/**
 * Single-line search field without container or indicator colour.
 *
 * Every change updates the query and starts a remote user search.
 */
@Composable
internal fun SearchFieldContent(
    searchQuery: MutableState<String>,
    scope: CoroutineScope,
    remoteSearchResults: MutableState<List<UserDto>>,
    apiService: ApiService,
) {
    // The field only shows new text after the handler writes it to searchQuery. Transparent
    // container and indicator colours let the field blend into whatever surface hosts it.
    TextField(
        value         = searchQuery.value,
        onValueChange = SearchQueryChangeHandler(searchQuery, scope, remoteSearchResults, apiService),
        modifier      = Modifier.fillMaxWidth(),
        placeholder   = searchFieldPlaceholder,
        singleLine    = true,
        colors        = TextFieldDefaults.colors(
            focusedContainerColor   = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor   = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}
