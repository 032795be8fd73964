/*
 * Copies each server contact into the local database, one insertContact call per DTO. Each DTO's
 * fields map in order onto a contact entity, with null passed for the sixth field.
 */
package com.valvavo.app.ui.contacts

import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.local.entity.ContactEntity
import com.valvavo.app.data.remote.model.ContactDto

/**
 * An empty list performs no inserts. An id of "" or only spaces is replaced by contactUserId.
 */
suspend fun insertRemoteContacts(remoteList: List<ContactDto>, db: AppDatabase) =
    remoteList.forEach { dto ->
        db.contactDao().insertContact(
            ContactEntity(
                // A blank server id falls back to the contact's user id
                dto.id.ifBlank { dto.contactUserId },
                dto.contactUserId,
                dto.username,
                dto.displayName,
                dto.avatarUrl,
                null,
                dto.bio
            )
        )
    }
