/*
 * Stores each filter query it receives into shared Compose state, replacing the old value.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

internal class AddFilterQueryUpdater(private val addFilterQuery: MutableState<String>) : (String) -> Unit {
    override fun invoke(query: String) {
        addFilterQuery.value = query
    }
}
