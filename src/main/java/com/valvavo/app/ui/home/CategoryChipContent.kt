/*
 * Draws one tappable category chip in a lazy list. On tap it clears the search, marks this
 * category selected and refreshes the shared track list. The chip's look is derived from the
 * shared selectedCategory and searchQuery states, so writing them in the click handler recomposes
 * every chip. Loading state and the track list are written back through MutableState parameters
 * that the caller owns.
 */
package com.valvavo.app.ui.home

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.data.remote.MusicTrack
import com.valvavo.app.data.remote.RadioCategories
import com.valvavo.app.services.CatalogRadioPlayer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.CategoryChipContent(
    category: String,
    selectedCategory: MutableState<String>,
    searchQuery: MutableState<String>,
    coroutineScope: CoroutineScope,
    context: Context,
    isLoading: MutableState<Boolean>,
    musicTracks: MutableState<List<MusicTrack>>
) {
    // A chip is highlighted only while no search is active
    val isSelected = selectedCategory.value == category && searchQuery.value.isEmpty()
    // Selected chips get a sapphire-to-violet gradient. Unselected ones use a two-stop gradient of
    // one CardSurface colour, which draws a flat fill while both branches stay a Brush for
    // background().
    val chipBg = if (isSelected) {
        Brush.horizontalGradient(listOf(AccentSapphire, AccentViolet))
    } else {
        Brush.linearGradient(listOf(CardSurface, CardSurface))
    }
    val chipBorder = if (isSelected) AccentCyan else Color.White.copy(alpha = 0.08f)

    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(chipBg)
            .border(1.dp, chipBorder, RoundedCornerShape(20.dp))
            .clickable {
                // Clearing the query first is what lets isSelected become true for this chip; with
                // search text still present, no chip would highlight.
                searchQuery.value = ""
                selectedCategory.value = category
                // For these two names the click only changes selection and search: no load starts
                // and musicTracks keeps its current list.
                if (category != "Favoritos" && category != "Populares") {
                    CatalogRadioPlayer.cancelLastLoad()
                    val cat = RadioCategories.categoryByName(category)
                    // Categories known to RadioCategories load asynchronously. Other names use the
                    // list from loadCategoryTracks (favourites, or the name searched as typed).
                    if (cat != null) {
                        isLoading.value = true
                        // An earlier list load still running would overwrite this category's list
                        coroutineScope.coroutineContext.cancelChildren()
                        // The job runs in the caller's scope, so it outlives this click lambda,
                        // and the next tap's cancelChildren can cancel it.
                        coroutineScope.launch {
                            // Any other failure yields an empty list, so isLoading is still reset
                            // and the view shows no tracks rather than the previous category's.
                            val freshTracks = try {
                                CatalogRadioPlayer.loadTracksForCategory(cat)
                            } catch (e: CancellationException) {
                                // Rethrowing stops a superseded load before it writes its result
                                // or resets isLoading, leaving both to the newer load.
                                throw e
                            } catch (e: Exception) { emptyList<MusicTrack>() }
                            musicTracks.value = freshTracks
                            isLoading.value = false
                        }
                    } else {
                        // The setters are passed as lambdas, so loadCategoryTracks gets write
                        // access to the same isLoading and musicTracks states as the branch above.
                        loadCategoryTracks(coroutineScope, context, { isLoading.value = it }, { musicTracks.value = it }, category)
                    }
                }
            }
            .padding(horizontal = 14.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Bold weight marks the selected chip along with the gradient and cyan border.
        Text(
            text = category,
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium
        )
    }
}
