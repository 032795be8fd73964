/*
 * Renders the contact-search card: a full-width, rounded, semi-transparent Material 3 card whose
 * body is drawn by SearchContactActions. The class holds the screen's shared state, callbacks and
 * services and passes each one, in constructor order, to that actions object.
 */
package com.valvavo.app.ui.contacts

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService
import kotlinx.coroutines.CoroutineScope

/**
 * Each MutableState here is the caller's own holder, so any write through it reaches the owning
 * screen.
 */
internal class SearchContactScreenCardContent(
    private val newGroupTitle: MutableState<String>,
    private val selectedGroupMembers: MutableState<Set<String>>,
    private val showCreateGroupDialog: MutableState<Boolean>,
    private val showAddContactDialog: MutableState<Boolean>,
    private val onNavigateToQRCode: () -> Unit,
    private val contactsList: List<ContactUiModel>,
    private val scope: CoroutineScope,
    private val onNavigateToChat: (String, String, String) -> Unit,
    private val apiService: ApiService,
    private val context: Context,
    private val db: AppDatabase,
    private val isLoading: MutableState<Boolean>,
    private val isSyncingPhoneContacts: MutableState<Boolean>,
    private val contactPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val serverContacts: MutableState<List<ContactUiModel>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val cardShape = RoundedCornerShape(20.dp)
        // Surface variant at 45% alpha keeps the card tinted while the list background still shows
        // through it.
        val cardColors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))
        Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), shape = cardShape, colors = cardColors) {
            // A new SearchContactActions is built on each composition, so Content() sees the
            // current values; with makes that object the receiver Content() is called on.
            with(SearchContactActions(newGroupTitle, selectedGroupMembers, showCreateGroupDialog, showAddContactDialog, onNavigateToQRCode, contactsList, scope, onNavigateToChat, apiService, context, db, isLoading, isSyncingPhoneContacts, contactPermissionLauncher, serverContacts)) { Content() }
        }
    }
}
