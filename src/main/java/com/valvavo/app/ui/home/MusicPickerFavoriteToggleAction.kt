/*
 * Toggles a track's favorite status through MusicCatalogService, then mirrors the result into a
 * Compose set of favorite track ids.
 */
package com.valvavo.app.ui.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.valvavo.app.data.remote.MusicCatalogService
import com.valvavo.app.data.remote.MusicTrack

internal class MusicPickerFavoriteToggleAction(
    private val context: Context,
    private val track: MusicTrack,
    private val favoritesSet: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val isFav = MusicCatalogService.toggleFavorite(context, track)
        // The service's returned flag, not the current set, decides whether the id is added or
        // removed.
        favoritesSet.value = if (isFav) {
            favoritesSet.value + track.id
        } else {
            favoritesSet.value - track.id
        }
    }
}
