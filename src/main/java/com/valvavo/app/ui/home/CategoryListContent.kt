/*
 * Emits one category chip per name into a LazyColumn or LazyRow. Every chip receives the same
 * shared states and scope, so they coordinate selection and loading.
 */
package com.valvavo.app.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.MusicTrack
import kotlinx.coroutines.CoroutineScope

internal fun LazyListScope.CategoryListContent(
    categories: List<String>,
    selectedCategory: MutableState<String>,
    searchQuery: MutableState<String>,
    coroutineScope: CoroutineScope,
    context: Context,
    isLoading: MutableState<Boolean>,
    musicTracks: MutableState<List<MusicTrack>>
) {
    // No key is given, so items are keyed by position. Duplicate names each get a chip, and those
    // chips highlight together.
    items(categories) { category ->
        CategoryChipContent(
            category,
            selectedCategory,
            searchQuery,
            coroutineScope,
            context,
            isLoading,
            musicTracks
        )
    }
}
