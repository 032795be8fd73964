/*
 * Persists contacts in the contacts table through Room, and inserts replace any row that shares
 * the primary key id. Lists are sorted by displayName ignoring case, while single lookups and
 * deletes go by contactUserId instead of id.
 */
package com.valvavo.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valvavo.app.data.local.entity.ContactEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ContactDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContact(contact: ContactEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(contacts: List<ContactEntity>)

    @Query("SELECT * FROM contacts ORDER BY displayName COLLATE NOCASE ASC")
    suspend fun getAllContacts(): List<ContactEntity>

    @Query("SELECT * FROM contacts ORDER BY displayName COLLATE NOCASE ASC")
    fun getAllContactsFlow(): Flow<List<ContactEntity>>

    /**
     * Matches on contactUserId, not the primary key, so rows with the same contactUserId but
     * different ids can coexist, and LIMIT 1 then returns one of them in no defined order.
     */
    @Query("SELECT * FROM contacts WHERE contactUserId = :contactUserId LIMIT 1")
    suspend fun getContactByUserId(contactUserId: String): ContactEntity?

    /** Blocking (non-suspend) variant of getContactByUserId. */
    @Query("SELECT * FROM contacts WHERE contactUserId = :contactUserId LIMIT 1")
    fun getContactByUserIdBlocking(contactUserId: String): ContactEntity?

    @Query("DELETE FROM contacts WHERE contactUserId = :contactUserId")
    suspend fun deleteContact(contactUserId: String)
}
