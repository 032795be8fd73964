/*
 * Contacts matched by a sync; building it without a list gives an empty one.
 */
package com.valvavo.app.data.remote.model

data class SyncContactsResponse(
    val contacts: List<MatchedContactDto> = emptyList()
)
