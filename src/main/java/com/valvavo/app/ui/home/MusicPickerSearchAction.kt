/*
 * Keyboard action handler that searches the music catalog for the trimmed query inside a
 * coroutine, raising the loading flag before the call and lowering it after storing the returned
 * tracks.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.MusicCatalogService
import com.valvavo.app.data.remote.MusicTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MusicPickerSearchAction(private val scope: CoroutineScope, private val searchQuery: MutableState<String>, private val isLoading: MutableState<Boolean>, private val tracksList: MutableState<List<MusicTrack>>) :
    (KeyboardActionScope) -> Unit {
    override operator fun invoke(it: KeyboardActionScope) {
                // Blank or whitespace-only queries launch nothing, so the current list and loading
                // flag stay unchanged.
                if (searchQuery.value.isNotBlank()) {
                    scope.launch {
                        isLoading.value = true
                        // The query is read inside the coroutine, so the search uses whatever text
                        // the state holds when the coroutine runs.
                        tracksList.value = MusicCatalogService.searchMusic(searchQuery.value.trim(), 30)
                        isLoading.value = false
                    }
                }
            }
}
