/*
 * Handles each search-field edit by saving the text and then passing it on to searchRemoteUsers.
 */
package com.valvavo.app.ui.contacts

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.UserDto
import kotlinx.coroutines.CoroutineScope

internal class SearchQueryChangeHandler(
    private val searchQuery: MutableState<String>,
    private val scope: CoroutineScope,
    private val remoteSearchResults: MutableState<List<UserDto>>,
    private val apiService: ApiService,
) : (String) -> Unit {

    override fun invoke(query: String) {
        // The query is stored before the search runs, so the field shows the typed text straight
        // away. Empty text is also forwarded, because nothing here filters it out.
        searchQuery.value = query
        searchRemoteUsers(scope, remoteSearchResults, apiService, query)
    }
}
