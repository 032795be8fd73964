/*
 * Fills a lazy list with one rounded, half-transparent card per blocked user, and each card holds
 * a BlockedUserRow. The class is itself a LazyListScope lambda, so it can be passed where a
 * LazyColumn expects its content block. The same blockedUsersList state object is handed to every
 * row, along with the scope, prefs, context and API service the row needs.
 */
package com.valvavo.app.ui.settings

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.model.UserDto
import kotlinx.coroutines.CoroutineScope

internal class BlockedUsersListContent(
    private val blockedUsersList: MutableState<List<UserDto>>,
    private val scope: CoroutineScope,
    private val prefs: PreferencesManager,
    private val context: Context,
    private val apiService: ApiService
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // Reading blockedUsersList.value here means a new list value recomposes the items. Keying
        // by id keeps each card's state tied to its user when other users leave the list, and
        // Compose throws if two users share an id.
        lazyColumn.items(
            blockedUsersList.value,
            key = { it.id }
        ) { user ->
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(10.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            ) {
                BlockedUserRow(
                    user = user,
                    scope = scope,
                    prefs = prefs,
                    context = context,
                    apiService = apiService,
                    blockedUsersList = blockedUsersList
                )
            }
        }
    }
}
