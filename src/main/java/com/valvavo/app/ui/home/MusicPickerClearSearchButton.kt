package com.valvavo.app.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * Composable trailing content for the search field that shows a close icon button only while the
 * query is non-empty; tapping it resets the query to an empty string.
 */
internal class MusicPickerClearSearchButton(private val searchQuery: MutableState<String>) :
    @Composable() () -> Unit {
    @Composable
    override operator fun invoke() {
        // Reading searchQuery.value during composition ties this button to that state, so it
        // appears and disappears as the text changes.
        if (searchQuery.value.length > 0) {
                            IconButton(
                                onClick = { searchQuery.value = "" },
                                content = { Icon(Icons.Default.Close, contentDescription = "Limpar busca", tint = Color.White) }
                            )
                        }
    }
}
