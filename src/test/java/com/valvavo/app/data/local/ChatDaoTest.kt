/*
 * Runs the message and conversation DAOs on a fresh in-memory Room database for each test, with
 * main-thread queries allowed so runBlocking can call them directly. The msg helper builds rows in
 * conversation c1, sent by "me" or received from "bob", which vary only in status, creation time
 * and expiry. The last two tests exercise PreferencesManager on the same Robolectric context:
 * server URL fallback and where secrets are kept.
 */
package com.valvavo.app.data.local

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.local.entity.MessageEntity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The DAO queries the chat jobs run, on an in-memory database. */
@RunWith(RobolectricTestRunner::class)
class ChatDaoTest {
    private lateinit var db: AppDatabase
    /**
     * Fixed once per test instance, so helper defaults and assertions share the same reference
     * time.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun open() {
        db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), AppDatabase::class.java)
            .allowMainThreadQueries().build()
    }

    @After
    fun close() = db.close()

    /**
     * By default a row is one second old and has expirationTimestamp 0; mine sets both the sender
     * and isSent.
     */
    private fun msg(id: String, status: String, mine: Boolean, at: Long = now - 1000, expires: Long = 0) =
        MessageEntity(id, "c1", if (mine) "me" else "bob", "oi $id", status = status, isSent = mine,
            createdAt = at, expirationTimestamp = expires)

    @Test
    fun outboxResendsOnlyOutgoingMessagesStillSending() = runBlocking {
        val dao = db.messageDao()
        dao.insertAll(listOf(
            msg("a", "sending", mine = true),
            msg("b", "sent", mine = true),
            msg("c", "sending", mine = true, expires = now + 60_000),
            msg("d", "delivered", mine = false)
        ))
        // "b" is already sent, "d" is incoming, and "c" has an expiry set, so only "a" is left to
        // resend.
        assertEquals(listOf("a"), dao.getPendingOutboxMessages().map { it.id })
    }

    @Test
    fun unreadCountsSkipReadOwnAndExpiredMessages() = runBlocking {
        val messages = db.messageDao()
        val conversations = db.conversationDao()
        conversations.insertOrUpdate(ConversationEntity("c1", "bob", "bob", "Bob", lastMessageAt = now))
        messages.insertAll(listOf(
            msg("in1", "delivered", mine = false),
            msg("in2", "delivered", mine = false),
            msg("seen", "read", mine = false),
            msg("out", "sent", mine = true),
            msg("gone", "delivered", mine = false, expires = now - 10_000)
        ))
        // "seen" is already read, "out" is ana's own and "gone" expired ten seconds ago, so only
        // in1 and in2 count.
        assertEquals(2, messages.getUnreadCount("c1"))
        conversations.recalculateUnreadCount("c1")
        assertEquals(2, conversations.getConversationById("c1")!!.unreadCount)

        messages.markAllIncomingAsRead("c1")
        assertEquals(0, messages.getUnreadCount("c1"))
        assertTrue(messages.getUnreadIncomingMessages("c1").isEmpty())
    }

    @Test
    fun readReceiptMovesOnlySentOrDeliveredUpToTheCutOff() = runBlocking {
        val dao = db.messageDao()
        dao.insertAll(listOf(
            msg("old", "delivered", mine = true, at = now - 5000),
            msg("pending", "sending", mine = true, at = now - 5000),
            msg("new", "sent", mine = true, at = now - 10),
            msg("theirs", "delivered", mine = false, at = now - 5000)
        ))
        // With the cut-off at now−1000, "old" becomes read; "pending" is still sending, "new" is
        // after the cut-off and "theirs" is incoming, so those keep their status.
        dao.markOutgoingAsReadUpTo("c1", now - 1000)
        val status = dao.getAllMessages().associate { it.id to it.status }
        assertEquals(mapOf("old" to "read", "pending" to "sending", "new" to "sent", "theirs" to "delivered"), status)
    }

    @Test
    fun deleteForEveryoneKeepsATombstoneThatClearingRemoves() = runBlocking {
        val dao = db.messageDao()
        dao.insertAll(listOf(msg("x", "sent", mine = true).copy(mediaData = "blob"), msg("y", "sent", mine = true)))
        dao.markAsDeleted("x")
        dao.clearMessageForEveryone("x")
        val tomb = dao.getMessageById("x")!!
        assertTrue(tomb.isDeleted)
        assertEquals("Mensagem apagada", tomb.content)
        assertNull(tomb.mediaData)

        // The tombstone x is removed while y, a normal message in the same conversation, remains.
        dao.clearConversationMessages("c1")
        assertEquals(listOf("y"), dao.getAllMessages().map { it.id })
        dao.deletePermanently("y")
        assertTrue(dao.getAllMessages().isEmpty())
    }

    @Test
    fun conversationPreviewIsStoredSanitised() = runBlocking {
        val dao = db.conversationDao()
        dao.insertOrUpdate(ConversationEntity("c1", "bob", "bob", "Bob", lastMessageContent = "data:image/jpeg;base64,AAAA", lastMessageAt = 1))
        // A data image URI is stored as a photo label instead of the raw data.
        assertEquals("📷 Foto", dao.getConversationById("c1")!!.lastMessageContent)

        dao.updateLastMessage("c1", "x".repeat(200), 2)
        val conv = dao.getConversationById("c1")!!
        // A 200-character text is kept as its first 150 characters plus "...".
        assertEquals("x".repeat(150) + "...", conv.lastMessageContent)
        assertEquals(2, conv.lastMessageAt)

        dao.updateLastMessage("c1", "[view_once_photo]", 3)
        assertEquals("① Foto (Visualização única)", dao.getConversationById("c1")!!.lastMessageContent)
    }

    @Test
    fun serverUrlKeepsASavedAddressButReplacesRetiredHosts() {
        val prefs = PreferencesManager(ApplicationProvider.getApplicationContext())
        prefs.serverUrl = "http://localhost:8080"
        assertEquals("http://localhost:8080", prefs.serverUrl)
        // A saved address on a retired host reads back as a different fallback, which a new
        // instance also sees.
        prefs.serverUrl = "https://old.onrender.com"
        val fallback = prefs.serverUrl
        assertFalse(fallback.contains("onrender.com"))
        assertEquals(fallback, PreferencesManager(ApplicationProvider.getApplicationContext()).serverUrl)
    }

    @Test
    fun secretsAreNotWrittenToThePlainFileWhenTheEncryptedStoreFails() {
        // Robolectric has no AndroidKeyStore: the encrypted store cannot open, as on a device whose keystore fails
        val context = ApplicationProvider.getApplicationContext<Context>()
        val prefs = PreferencesManager(context)
        prefs.currentUserId = "u1"
        prefs.accessToken = "segredo-acesso"
        prefs.refreshToken = "segredo-renovacao"
        prefs.backupPassphrase = "segredo-backup"
        prefs.appLockPin = "segredo-pin"
        // The plain fallback file holds the user id but none of the secret values.
        val plain = context.getSharedPreferences("valvavo_prefs_fallback", Context.MODE_PRIVATE).all
        assertEquals("u1", plain["user_id"])
        assertTrue(plain.values.none { it.toString().startsWith("segredo") })

        // The app's other instances still read them, until logout
        val other = PreferencesManager(context)
        assertEquals("segredo-acesso", other.accessToken)
        assertEquals("segredo-pin", other.appLockPin)
        // clearAuth on one instance clears the token read by the other.
        other.clearAuth()
        assertNull(prefs.accessToken)
    }
}
