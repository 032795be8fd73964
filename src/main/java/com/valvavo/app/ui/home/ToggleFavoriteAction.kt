/*
 * Returns a handler that toggles a favourite through MusicCatalogService and mirrors the result in
 * favoritesSet. True adds the track id and false removes it, and a new set is assigned.
 */
package com.valvavo.app.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.MusicCatalogService
import com.valvavo.app.data.remote.MusicTrack

fun toggleFavoriteAction(
    context: Context,
    featuredTrack: MusicTrack,
    favoritesSet: MutableState<Set<String>>
): () -> Unit = {
    val added = MusicCatalogService.toggleFavorite(context, featuredTrack)
    favoritesSet.value = if (added) {
        favoritesSet.value + featuredTrack.id
    } else {
        favoritesSet.value - featuredTrack.id
    }
}
