package com.valvavo.app.ui.home

import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MusicPickerClearSearchButton(private val searchQueryDelegate: MutableState<String>) :
    @Composable() () -> Unit {
    @Composable
    override operator fun invoke() {
        // Shown only while the query has text; clicking it empties the query but leaves the
        // current results in place.
        if (searchQueryDelegate.value.length > 0) {
                            IconButton(
                                onClick = { searchQueryDelegate.value = "" },
                                content = `ComposableSingletons$MusicPickerDialogKt`.`lambda-5`
                            )
                        }
    }
}
