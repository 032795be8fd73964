/*
 * Reads and updates the conversations table through Room, and keeps the stored lastMessageContent
 * as a readable preview by passing it through sanitizePreview before each wrapped write that sets
 * it. Wrapped methods such as insertAll, insertOrUpdate and updateLastMessage do the sanitizing
 * and then call the matching Raw query, which stores values unchanged. Unread counters live in the
 * conversation row and are bumped, zeroed or recomputed from the messages table.
 */
package com.valvavo.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.valvavo.app.data.local.entity.ConversationEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface ConversationDao {

    @Query("SELECT * FROM conversations ORDER BY lastMessageAt DESC")
    fun getAllConversationsFlow(): Flow<List<ConversationEntity>>

    @Query("SELECT * FROM conversations WHERE id = :id LIMIT 1")
    suspend fun getConversationById(id: String): ConversationEntity?

    @Query("SELECT * FROM conversations WHERE otherUserId = :otherUserId LIMIT 1")
    suspend fun getConversationByUserId(otherUserId: String): ConversationEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAllRaw(conversations: List<ConversationEntity>)

    @Transaction
    suspend fun insertAll(conversations: List<ConversationEntity>) {
        // Example: a 200-character text is stored as its first 150 characters plus "...", "[Mídia
        // expirada]" becomes "① Mídia aberta", and null content stays null.
        insertAllRaw(conversations.map {
            it.copy(lastMessageContent = sanitizePreview(it.lastMessageContent))
        })
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdateRaw(conversation: ConversationEntity)

    @Transaction
    suspend fun insertOrUpdate(conversation: ConversationEntity) {
        insertOrUpdateRaw(conversation.copy(
            lastMessageContent = sanitizePreview(conversation.lastMessageContent)
        ))
    }

    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun deleteById(id: String)

    /**
     * Only the counter changes; the message rows keep isRead = 0, so a later
     * recalculateUnreadCount brings the count back.
     */
    @Query("UPDATE conversations SET unreadCount = 0 WHERE id = :convId")
    suspend fun clearUnreadCount(convId: String)

    /**
     * Counts incoming (isSent = 0) unread messages that have no expiry (0) or expire after now,
     * where strftime('%s','now')*1000 is the current epoch millis at whole-second precision. This
     * is the same filter MessageDao.getUnreadCount uses.
     */
    @Query("""
        UPDATE conversations
        SET unreadCount = (
            SELECT COUNT(*) FROM messages
            WHERE conversationId = :convId AND isRead = 0 AND isSent = 0
            AND (expirationTimestamp = 0 OR expirationTimestamp > strftime('%s','now')*1000)
        )
        WHERE id = :convId
    """)
    suspend fun recalculateUnreadCount(convId: String)

    @Query("UPDATE conversations SET isMuted = :isMuted WHERE id = :convId")
    suspend fun updateMuteStatus(convId: String, isMuted: Boolean)

    /**
     * Adds one without looking at expiry or at the messages table.
     */
    @Query("UPDATE conversations SET unreadCount = unreadCount + 1 WHERE id = :convId")
    suspend fun incrementUnreadCount(convId: String)

    @Query("SELECT * FROM conversations")
    suspend fun getAllConversationsSync(): List<ConversationEntity>

    @Query("SELECT * FROM conversations WHERE id = :id")
    fun getConversationByIdFlow(id: String): Flow<ConversationEntity?>

    @Query("UPDATE conversations SET lastMessageContent = :content, lastMessageAt = :timestamp WHERE id = :convId")
    suspend fun updateLastMessageRaw(convId: String, content: String, timestamp: Long)

    @Transaction
    suspend fun updateLastMessage(convId: String, content: String, timestamp: Long) {
        updateLastMessageRaw(convId, sanitizePreview(content) ?: "", timestamp)
    }

    /**
     * Keyed by otherUserId, so every conversation with that user gets the new name.
     */
    @Query("UPDATE conversations SET otherDisplayName = :displayName WHERE otherUserId = :otherUserId")
    suspend fun updateOtherDisplayName(otherUserId: String, displayName: String)

    @Query("UPDATE conversations SET pinnedMessageId = :messageId, pinnedMessageSnippet = :snippet WHERE id = :convId")
    suspend fun updatePinnedMessage(convId: String, messageId: String?, snippet: String?)

    @Query("DELETE FROM conversations WHERE id = :id")
    suspend fun deleteConversation(id: String)
}
