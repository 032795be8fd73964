package com.valvavo.app.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.MusicTrack
import kotlinx.coroutines.CoroutineScope

/**
 * Each instance is bound to one category, captured as cat.
 */
internal class MusicPickerCategoryClick(private val cat: String, private val searchQueryDelegate: MutableState<String>, private val selectedCategoryDelegate: MutableState<String>, private val scope: CoroutineScope, private val context: Context, private val isLoadingDelegate: MutableState<Boolean>, private val tracksListDelegate: MutableState<List<MusicTrack>>) :
    () -> Unit {
    override operator fun invoke() {
                            // Clears the text query and records the category before loading its
                            // tracks, so the category results replace any earlier search.
                            searchQueryDelegate.value = ""
                            selectedCategoryDelegate.value = cat
                            loadCategoryTracks(scope, context, { isLoadingDelegate.value = it }, { tracksListDelegate.value = it }, cat)
                        }
}
