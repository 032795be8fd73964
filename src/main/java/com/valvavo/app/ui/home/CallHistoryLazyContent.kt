/*
 * Supplies the content of a lazy list showing call history, with one row and one thin divider per
 * record. The list is read from the held State each time the content runs. Rows are keyed by
 * record id, and each row's click action is a remembered StartCallAction built from the callback
 * and that record.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.valvavo.app.data.local.entity.CallRecordEntity

internal class CallHistoryLazyContent(
    private val callHistory: State<List<CallRecordEntity>>,
    private val onStartCall: (String, String, String, String?) -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(listScope: LazyListScope) {
        // Reads the current list at invocation, not at construction, so a newer list value is used
        // whenever this content runs again.
        val history = callHistory.value
        // Keys must be unique, since the lazy list rejects duplicate keys, so two records sharing
        // an id would fail here.
        listScope.items(
            items = history,
            key = { it.id },
        ) { record ->
            val onClick = remember(onStartCall, record) { StartCallAction(onStartCall, record) }
            CallHistoryItem(record, onClick)
            Divider(
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
            )
        }
    }
}
