/*
 * Gives Room access to the messages table: reads by conversation or id, writes that replace on id,
 * and targeted UPDATE and DELETE statements for read state, status, edits, pins, view-once media
 * and deletion. Several statements compare against strftime('%s','now')*1000, the current epoch
 * millis to the second, so rows whose createdAt lies in the future are left out of read marking.
 * An expirationTimestamp of 0 means the message never expires.
 */
package com.valvavo.app.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.valvavo.app.data.local.entity.MessageEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface MessageDao {

    /**
     * Oldest first by createdAt; the Flow re-emits whenever the messages table changes.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :convId ORDER BY createdAt ASC")
    fun getMessagesForConversationFlow(convId: String): Flow<List<MessageEntity>>

    @Query("SELECT * FROM messages WHERE conversationId = :convId ORDER BY createdAt ASC")
    suspend fun getMessagesForConversation(convId: String): List<MessageEntity>

    @Query("SELECT * FROM messages WHERE id = :id LIMIT 1")
    suspend fun getMessageById(id: String): MessageEntity?

    // Expired ephemeral messages are excluded from the unread count
    @Query("SELECT COUNT(*) FROM messages WHERE conversationId = :convId AND isRead = 0 AND isSent = 0 AND (expirationTimestamp = 0 OR expirationTimestamp > strftime('%s','now')*1000)")
    suspend fun getUnreadCount(convId: String): Int

    /**
     * Uses the same read filter as getUnreadCount but without the expiry check, so ephemeral
     * messages that have already expired are included.
     */
    @Query("SELECT * FROM messages WHERE conversationId = :convId AND isRead = 0 AND isSent = 0")
    suspend fun getUnreadIncomingMessages(convId: String): List<MessageEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(messages: List<MessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(message: MessageEntity)

    @Query("UPDATE messages SET status = :status WHERE id = :messageId")
    suspend fun updateStatus(messageId: String, status: String)

    @Query("UPDATE messages SET reactions = :reactions WHERE id = :messageId")
    suspend fun updateReactions(messageId: String, reactions: String)

    @Query("UPDATE messages SET createdAt = :newCreatedAt WHERE id = :id")
    suspend fun updateCreatedAt(id: String, newCreatedAt: Long)

    /**
     * Does nothing for rows with isDeleted = 1, so a deleted message cannot be given new text.
     */
    @Query("UPDATE messages SET content = :newContent WHERE id = :messageId AND isDeleted = 0")
    suspend fun editMessage(messageId: String, newContent: String)

    /**
     * Only incoming messages created up to now are marked; a message whose createdAt is one minute
     * ahead of the clock stays unread until that time passes.
     */
    @Query("""
        UPDATE messages
        SET isRead = 1
        WHERE conversationId = :convId 
        AND isRead = 0 
        AND isSent = 0
        AND createdAt <= strftime('%s','now')*1000
    """)
    suspend fun markAllIncomingAsRead(convId: String)

    @Query("""
        UPDATE messages
        SET status = 'read'
        WHERE conversationId = :convId 
        AND isSent = 1
        AND status IN ('sent', 'delivered')
        AND createdAt <= strftime('%s','now')*1000
    """)
    suspend fun markAllOutgoingAsRead(convId: String)

    /**
     * Caller supplies the cut-off in epoch millis; only sent or delivered messages move to read,
     * so sending and failed stay as they are.
     */
    @Query("""
        UPDATE messages
        SET status = 'read'
        WHERE conversationId = :convId 
        AND isSent = 1
        AND status IN ('sent', 'delivered')
        AND createdAt <= :timestamp
    """)
    suspend fun markOutgoingAsReadUpTo(convId: String, timestamp: Long)

    @Query("UPDATE messages SET isViewOnceOpened = 1, viewOnceOpenedAt = strftime('%s','now')*1000 WHERE id = :messageId")
    suspend fun markViewOnceOpened(messageId: String)

    /**
     * The placeholder text is what sanitizePreview turns into "① Mídia aberta" when it becomes a
     * conversation preview.
     */
    @Query("UPDATE messages SET content = '[Mídia expirada]', mediaData = NULL WHERE id = :messageId")
    suspend fun softDeleteMessage(messageId: String)

    /**
     * Only three kinds of rows are removed: opened view-once messages, ephemeral ones whose
     * nonzero expiry has passed, and deleted rows with no media left. An ephemeral row with
     * expirationTimestamp 0 is never matched.
     */
    @Query("""
        DELETE FROM messages WHERE conversationId = :convId
        AND (
            (isViewOnce = 1 AND isViewOnceOpened = 1)
            OR (isEphemeral = 1 AND expirationTimestamp > 0 AND expirationTimestamp <= strftime('%s','now')*1000)
            OR (isDeleted = 1 AND mediaData IS NULL)
        )
    """)
    suspend fun clearConversationMessages(convId: String)

    /** Limpar conversa: apaga todas as mensagens dela neste aparelho. */
    @Query("DELETE FROM messages WHERE conversationId = :convId")
    suspend fun deleteAllForConversation(convId: String)

    /**
     * The comparison is strictly greater than threshold, so a row whose createdAt equals it is not
     * returned.
     */
    @Query("""
        SELECT * FROM messages 
        WHERE conversationId = :convId 
        AND createdAt > :threshold
    """)
    suspend fun getFutureMessages(convId: String, threshold: Long): List<MessageEntity>

    @Query("DELETE FROM messages WHERE id = :messageId")
    suspend fun deletePermanently(messageId: String)

    /**
     * Only flags the row; content and mediaData are kept, and editMessage then skips it.
     */
    @Query("UPDATE messages SET isDeleted = 1 WHERE id = :messageId")
    suspend fun markAsDeleted(messageId: String)

    /**
     * Deleted for everyone: the row stays as a tombstone without its text or media.
     */
    @Query("UPDATE messages SET content = 'Mensagem apagada', mediaData = NULL, reactions = NULL WHERE id = :messageId")
    suspend fun clearMessageForEveryone(messageId: String)

    /**
     * Room binds the Boolean as 1 or 0. Pinning stamps pinnedAt with the current millis and
     * unpinning resets it to 0, which getPinnedMessages uses for newest-pin-first order.
     */
    @Query("UPDATE messages SET isPinned = :isPinned, pinnedAt = CASE WHEN :isPinned = 1 THEN strftime('%s','now')*1000 ELSE 0 END WHERE id = :messageId")
    suspend fun setPinned(messageId: String, isPinned: Boolean)

    @Query("SELECT * FROM messages WHERE conversationId = :convId AND isPinned = 1 ORDER BY pinnedAt DESC")
    suspend fun getPinnedMessages(convId: String): List<MessageEntity>

    @Query("UPDATE messages SET isPinned = 0, pinnedAt = 0 WHERE conversationId = :convId")
    suspend fun unpinAllForConversation(convId: String)

    /**
     * Returns outgoing messages still in 'sending' state with no expiry; ephemeral sends are not
     * picked up here.
     */
    @Query("SELECT * FROM messages WHERE isSent = 1 AND status = 'sending' AND expirationTimestamp = 0")
    suspend fun getPendingOutboxMessages(): List<MessageEntity>

    @Query("SELECT * FROM messages")
    suspend fun getAllMessages(): List<MessageEntity>
}
