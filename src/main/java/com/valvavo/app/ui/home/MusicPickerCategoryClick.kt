/*
 * Click handler for one music category that clears the search text, marks this category as
 * selected, then calls loadCategoryTracks with the category plus setter lambdas for the loading
 * flag and track list.
 */
package com.valvavo.app.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.MusicTrack
import kotlinx.coroutines.CoroutineScope

internal class MusicPickerCategoryClick(private val cat: String, private val searchQuery: MutableState<String>, private val selectedCategory: MutableState<String>, private val scope: CoroutineScope, private val context: Context, private val isLoading: MutableState<Boolean>, private val tracksList: MutableState<List<MusicTrack>>) :
    () -> Unit {
    override operator fun invoke() {
                            searchQuery.value = ""
                            selectedCategory.value = cat
                            // The lambdas let loadCategoryTracks write both Compose states without
                            // being given the MutableState objects.
                            loadCategoryTracks(scope, context, { isLoading.value = it }, { tracksList.value = it }, cat)
                        }
}
