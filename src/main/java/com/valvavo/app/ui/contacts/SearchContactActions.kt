/*
 * Draws a grid of six action cards in three rows of two and gives each card a click handler built
 * from the state and services passed into SearchContactActions. The class only holds the caller's
 * MutableState handles, callbacks and services. Content reads them during composition and hands
 * the same references to the action objects, so any writes those actions make to these states are
 * seen by whoever owns them. The cards depend only on constructor values and the shown states, and
 * the order of calls is fixed by composition alone.
 */
package com.valvavo.app.ui.contacts

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.ContactPhone
import androidx.compose.material.icons.filled.GroupAdd
import androidx.compose.material.icons.filled.PersonAddAlt1
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.remote.ApiService

/**
 * The MutableState parameters are shared handles, not copies, while contactsList is a plain List
 * that Content reads only when it composes.
 */
class SearchContactActions(
    val newGroupTitle: androidx.compose.runtime.MutableState<String>,
    val selectedGroupMembers: androidx.compose.runtime.MutableState<Set<String>>,
    val showCreateGroupDialog: androidx.compose.runtime.MutableState<Boolean>,
    val showAddContactDialog: androidx.compose.runtime.MutableState<Boolean>,
    val onNavigateToQRCode: () -> Unit,
    val contactsList: List<ContactUiModel>,
    val scope: kotlinx.coroutines.CoroutineScope,
    val onNavigateToChat: (String, String, String) -> Unit,
    val apiService: ApiService,
    val context: Context,
    val db: AppDatabase,
    val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    val isSyncingPhoneContacts: androidx.compose.runtime.MutableState<Boolean>,
    val contactPermissionLauncher: androidx.activity.compose.ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    val serverContacts: androidx.compose.runtime.MutableState<List<ContactUiModel>>
) {
    /**
     * Callable only inside a ColumnScope. The body adds its own padded Column and does not use the
     * receiver's modifiers.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each card gets weight(1f), so the two cards split the row evenly after the 10dp gap:
            // a 310dp row gives each card 150dp.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The primary accent comes from the theme, so it follows the active color scheme,
                // while the other cards use fixed ARGB colors.
                LivreActionCard(
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.GroupAdd,
                    accentColor = MaterialTheme.colorScheme.primary,
                    title = "Novo Grupo",
                    subtitle = "Criar sala",
                    onClick = remember {
                        // remember without keys builds this action once for this spot in the
                        // composition and keeps the same instance across recompositions instead of
                        // making a new one on each pass.
                        ResetCreateGroupAction(
                            newGroupTitle,
                            selectedGroupMembers,
                            showCreateGroupDialog
                        )
                    }
                )
                
                // This is also remembered once and holds only the showAddContactDialog handle.
                LivreActionCard(
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.PersonAddAlt1,
                    accentColor = Color(0xFF8E24AA),
                    title = "Adicionar",
                    subtitle = "Por ID ou @",
                    onClick = remember { ShowAddContactAction(showAddContactDialog) }
                )
            }
            
            // This spacer matches the 10dp horizontal gap, so rows and columns are spaced the
            // same.
            Spacer(modifier = Modifier.height(10.dp))
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The navigation callback is passed directly and is not wrapped in an action
                // object.
                LivreActionCard(
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.QrCodeScanner,
                    accentColor = Color(0xFF00897B),
                    title = "Ler QR Code",
                    subtitle = "Escanear",
                    onClick = onNavigateToQRCode
                )
                
                // Null when no entry in contactsList has isSelf set. The nullable value goes to
                // NavigateToSelfChatAction unchanged.
                val myContact = contactsList.firstOrNull { it.isSelf }
                // NavigateToSelfChatAction is not remembered, so every recomposition builds a new
                // one with the current myContact, isLoading and services.
                LivreActionCard(
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.BookmarkBorder,
                    accentColor = Color(0xFFF57C00),
                    title = "Meu Espaço",
                    subtitle = "Notas e Mídia",
                    onClick = NavigateToSelfChatAction(
                        myContact,
                        scope,
                        onNavigateToChat,
                        apiService,
                        context,
                        db,
                        isLoading
                    )
                )
            }
            
            Spacer(modifier = Modifier.height(10.dp))
            
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The subtitle reads isSyncingPhoneContacts.value during composition, so any
                // change to that state recomposes this card, and the text switches between
                // "Puxando..." while true and "Agenda celular" while false.
                LivreActionCard(
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.Sync,
                    accentColor = Color(0xFF2E7D32),
                    title = "Sincronizar",
                    subtitle = if (isSyncingPhoneContacts.value) "Puxando..." else "Agenda celular",
                    onClick = SyncPhoneContactsAction(
                        context,
                        contactPermissionLauncher,
                        scope,
                        isSyncingPhoneContacts,
                        apiService,
                        isLoading,
                        db,
                        serverContacts
                    )
                )
                
                // Only context goes to this action, and it is rebuilt on each recomposition like
                // the other unremembered actions.
                LivreActionCard(
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.ContactPhone,
                    accentColor = Color(0xFF1565C0),
                    title = "Nova Agenda",
                    subtitle = "Salvar celular",
                    onClick = OpenAddContactInPhoneBookAction(context)
                )
            }
        }
    }
}
