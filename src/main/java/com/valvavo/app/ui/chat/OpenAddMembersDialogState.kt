package com.valvavo.app.ui.chat

import com.valvavo.app.ui.contacts.ContactUiModel

/** Prepara o diálogo de adicionar membros: preenche contatos e abre o overlay. */
internal fun openAddMembersDialogState(
    available: List<ContactUiModel>,
    contactsToSelect: androidx.compose.runtime.MutableState<List<ContactUiModel>>,
    selectedMemberIdsToAdd: androidx.compose.runtime.MutableState<Set<String>>,
    showAddMembersDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    contactsToSelect.value = available
    // Drops IDs chosen the last time the dialog was open.
    selectedMemberIdsToAdd.value = emptySet()
    // Opens last, so the dialog starts with the new contacts and an empty selection.
    showAddMembersDialog.value = true
}
