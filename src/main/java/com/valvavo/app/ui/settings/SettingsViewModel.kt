/*
 * Backs up and restores the app's local chat data (conversations, messages, contacts and call
 * records) as one passphrase-encrypted JSON document, and exposes backup progress and the last
 * backup date to the settings screen. Creating a backup first fills each empty local table from
 * the server API. It then reads all four tables, serializes them with a timestamp, encrypts them
 * with a key derived from the passphrase and a fresh salt, and writes the result to an internal
 * file, an external copy and an optional caller stream. Restoring reads the first source it finds,
 * re-derives the key from the stored salt, decrypts the data and inserts each list into the
 * database. Both operations run on the IO dispatcher in viewModelScope and report through
 * backupState, first InProgress and then Success or Error.
 */
package com.valvavo.app.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.crypto.CryptoManager
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.util.TimeUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SettingsViewModel : ViewModel() {

    /**
     * The application singleton supplies the database, preferences, API client and file
     * directories, and it is read when the view model is constructed.
     */
    private val app = ValvaVoApp.instance
    private val db: AppDatabase = app.database
    private val prefs: PreferencesManager = app.preferencesManager
    /**
     * Backup and restore both derive their key through this one manager, so a file only restores
     * with a matching passphrase and salt.
     */
    private val cryptoManager = CryptoManager()
    private val gson = Gson()

    /**
     * Holds the current backup or restore status. Both operations write it from their IO
     * coroutine, and observers only see the read-only backupState.
     */
    private val _backupState = MutableStateFlow<BackupUiState>(BackupUiState.Idle)
    val backupState: StateFlow<BackupUiState> = _backupState.asStateFlow()

    /**
     * Seeded from the stored last-backup time at construction, where formatDate turns 0 into the
     * no-backup message. It is updated after each successful backup and after each restore.
     */
    private val _lastBackupDate = MutableStateFlow(formatDate(prefs.lastBackupTimestamp))
    val lastBackupDate: StateFlow<String> = _lastBackupDate.asStateFlow()

    /**
     * Exposes the preferences flow directly, with no local copy in this class.
     */
    val googleDriveAccount: StateFlow<String?> = prefs.googleDriveAccountFlow

    /**
     * Stores the account trimmed, or null when it is null or blank. For example, "  a@b " becomes
     * "a@b" and "   " becomes null, so this method never saves a blank account.
     */
    fun setGoogleDriveAccount(account: String?) {
        prefs.googleDriveAccount = account?.trim()?.takeIf { it.isNotBlank() }
    }

    /**
     * A Success or Error stays in backupState until this is called or another backup or restore
     * starts.
     */
    fun clearBackupState() {
        _backupState.value = BackupUiState.Idle
    }

    /**
     * Creates an encrypted JSON backup with the user's chats, messages, contacts, and calls.
     * Data missing from the local Room database is first fetched from the server.
     */
    fun createEncryptedBackup(passphrase: String, outputStream: OutputStream? = null) {
        // Checked before any coroutine starts, so a blank passphrase reports Error at once without
        // touching the database, network or files.
        if (passphrase.isBlank()) {
            _backupState.value = BackupUiState.Error("A senha de backup não pode estar vazia.")
            return
        }

        // All database, network and file work runs on the IO dispatcher inside viewModelScope, so
        // it is cancelled if the view model is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            _backupState.value = BackupUiState.InProgress
            try {
                val api = app.apiClient.apiService
                // Fetched messages compare their senderId with this value to set isSent, and the
                // backup stores it as userId.
                val currentUserId = prefs.currentUserId ?: ""

                // Sync Contacts from Network if Local DB is empty
                try {
                    // The network fill-in only happens when the local table is empty, so a partly
                    // filled table is backed up as it is. Any failure is swallowed so the
                    // remaining tables still sync.
                    val localContacts = db.contactDao().getAllContacts()
                    if (localContacts.isEmpty()) {
                        val resp = api.getContacts()
                        if (resp.isSuccessful && resp.body() != null) {
                            val mapped = resp.body()!!.map { c ->
                                com.valvavo.app.data.local.entity.ContactEntity(
                                    id = c.id,
                                    contactUserId = c.contactUserId,
                                    username = c.username,
                                    displayName = c.displayName,
                                    avatarUrl = c.avatarUrl,
                                    publicKey = c.publicKey,
                                    bio = c.bio
                                )
                            }
                            if (mapped.isNotEmpty()) {
                                db.contactDao().insertAll(mapped)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Backup continues with local contacts
                }

                // Sync Conversations from Network if Local DB is empty
                try {
                    val localConversations = db.conversationDao().getAllConversationsSync()
                    if (localConversations.isEmpty()) {
                        val resp = api.getConversations()
                        if (resp.isSuccessful && resp.body() != null) {
                            val networkConvs = resp.body()!!
                            val mapped = networkConvs.map { conv ->
                                val otherUser = conv.otherUser
                                // When there is no otherUser, the conversation id is used as
                                // otherUserId and as the key for the custom-name lookup.
                                val uid: String = otherUser?.id ?: conv.conversationId
                                val customName: String? = prefs.getContactCustomName(uid)
                                
                                // Display name precedence is the locally saved custom name, then
                                // the other user's display name, then the title, then "Conversa".
                                // With no custom name, no otherUser and a null title, both name
                                // fields become "Conversa". lastMessageAt uses the last message
                                // time, else updatedAt, and 0 when neither parses.
                                com.valvavo.app.data.local.entity.ConversationEntity(
                                    id = conv.conversationId,
                                    otherUserId = uid,
                                    otherUsername = otherUser?.username ?: conv.title ?: "Conversa",
                                    otherDisplayName = customName 
                                        ?: otherUser?.displayName 
                                        ?: conv.title 
                                        ?: "Conversa",
                                    otherAvatarUrl = otherUser?.avatarUrl ?: conv.avatarUrl,
                                    otherPublicKey = otherUser?.publicKey,
                                    lastMessageContent = conv.lastMessage?.content ?: "",
                                    lastMessageAt = TimeUtils.parseIsoTimestampOrNull(conv.lastMessage?.createdAt ?: conv.updatedAt) ?: 0L,
                                    unreadCount = conv.unreadCount,
                                    isPinned = conv.isPinned,
                                    isArchived = conv.isArchived,
                                    isMuted = conv.isMuted,
                                    isGroup = conv.isGroup,
                                    groupTitle = conv.title,
                                    groupAvatarUrl = conv.avatarUrl
                                )
                            }
                            if (mapped.isNotEmpty()) {
                                db.conversationDao().insertAll(mapped)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Backup continues with local conversations
                }

                // Sync Messages from Network for each conversation if Local DB is empty
                for (conv in db.conversationDao().getAllConversationsSync()) {
                    // This loop runs after the conversation fill-in, so conversations just fetched
                    // also get their messages. Only conversations with no local messages are
                    // requested, with at most 100 messages each. Each conversation has its own
                    // try, so one failed request skips only that conversation.
                    try {
                        val messages = db.messageDao().getMessagesForConversation(conv.id)
                        if (messages.isEmpty()) {
                            val resp = api.getMessages(conv.id, limit = 100)
                            if (resp.isSuccessful && resp.body() != null) {
                                // A message with no status is stored as "sent".
                                val mapped = resp.body()!!.map { m ->
                                    com.valvavo.app.data.local.entity.MessageEntity(
                                        id = m.id,
                                        conversationId = m.conversationId,
                                        senderId = m.senderId,
                                        content = m.content,
                                        iv = m.iv,
                                        messageType = m.messageType,
                                        replyToId = m.replyToId,
                                        status = m.status ?: "sent",
                                        isSent = m.senderId == currentUserId,
                                        isEdited = m.isEdited,
                                        isDeleted = m.isDeleted,
                                        createdAt = TimeUtils.parseIsoTimestamp(m.createdAt)
                                    )
                                }
                                if (mapped.isNotEmpty()) {
                                    db.messageDao().insertAll(mapped)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // Backup continues with local messages
                    }
                }

                // Sync Call History from Network if Local DB is empty
                try {
                    val localCalls = db.callDao().getAllCalls()
                    if (localCalls.isEmpty()) {
                        val resp = api.getCallHistory()
                        if (resp.isSuccessful && resp.body() != null) {
                            val mapped = resp.body()!!.map { dto ->
                                val timestampMs = try {
                                    // A startedAt that Instant.parse rejects, for example one
                                    // without a zone, falls back to the current time, so that call
                                    // is dated at the moment of the backup.
                                    java.time.Instant.parse(dto.startedAt).toEpochMilli()
                                } catch (e: Exception) {
                                    System.currentTimeMillis()
                                }
                                val otherUser = dto.contact
                                // The contact display name falls back to the username when it is
                                // null or blank. For example, displayName "" with username "user1"
                                // gives "user1".
                                com.valvavo.app.data.local.entity.CallRecordEntity(
                                    id = dto.id,
                                    contactUserId = otherUser.id,
                                    contactDisplayName = otherUser.displayName?.takeIf { it.isNotBlank() } ?: otherUser.username,
                                    contactUsername = otherUser.username,
                                    contactAvatarUrl = otherUser.avatarUrl,
                                    isOutgoing = dto.isOutgoing,
                                    status = dto.status,
                                    durationSeconds = dto.durationSeconds,
                                    timestamp = timestampMs
                                )
                            }
                            if (mapped.isNotEmpty()) {
                                db.callDao().insertAll(mapped)
                            }
                        }
                    }
                } catch (e: Exception) {
                    // Backup continues with local call logs
                }

                // Get final aggregated lists from local SQLite DB
                val finalConversations = db.conversationDao().getAllConversationsSync()
                // These reads happen after all fill-ins, so the backup and the success counts
                // include rows fetched from the server.
                val finalMessages = db.messageDao().getAllMessages()
                val finalContacts = db.contactDao().getAllContacts()
                val finalCalls = db.callDao().getAllCalls()

                // restoreEncryptedBackup looks for the "app" value in the decrypted text and uses
                // "timestamp" for its last-backup date. It does not read "version".
                val backupData = mapOf(
                    "version" to 2,
                    "app" to "ValvaVo",
                    "timestamp" to System.currentTimeMillis(),
                    "userId" to currentUserId,
                    "googleDriveAccount" to (prefs.googleDriveAccount ?: ""),
                    "conversations" to finalConversations,
                    "messages" to finalMessages,
                    "contacts" to finalContacts,
                    "calls" to finalCalls
                )

                // Gson serializes the entities by field reflection, so renaming an entity field
                // changes its backup key, and files written before the rename would not fill that
                // field on restore.
                val json = gson.toJson(backupData)
                // A fresh random salt per backup, stored in the file beside the ciphertext
                val salt = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
                // The key depends on both the passphrase and the salt, and restore must derive it
                // the same way to decrypt.
                val key = cryptoManager.deriveKeyFromPassphrase(passphrase, salt)
                val encrypted = cryptoManager.encrypt(json, key)
                // Turns the encrypted payload into a JSON object and adds the salt as Base64
                // without line breaks (NO_WRAP). Restore reads the ciphertext, iv and salt keys
                // from this object.
                val encryptedJson = gson.toJson(gson.toJsonTree(encrypted).asJsonObject.apply {
                    addProperty("salt", android.util.Base64.encodeToString(salt, android.util.Base64.NO_WRAP))
                })

                // 1. Save internally in app-sandbox
                val backupFile = File(app.filesDir, "valvavo_backup.enc")
                // The internal copy is written outside any inner try, so a failure here fails the
                // whole backup. Its size is what the success message reports.
                backupFile.writeText(encryptedJson)

                // 2. Save externally in public Downloads folder
                try {
                    // Any exception here, such as a missing storage permission, moves on to the
                    // app-specific external directory.
                    val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
                    val publicAppDir = File(downloadsDir, "ValvaVo_Backups")
                    if (!publicAppDir.exists()) {
                        publicAppDir.mkdirs()
                    }
                    val publicFile = File(publicAppDir, "valvavo_backup.enc")
                    publicFile.writeText(encryptedJson)
                } catch (e: Exception) {
                    // Fallback to external app-specific directory
                    try {
                        // Failures here are swallowed because the internal copy already exists.
                        val externalDir = app.getExternalFilesDir("Backups")
                        externalDir?.mkdirs()
                        val externalFile = File(externalDir, "valvavo_backup.enc")
                        externalFile.writeText(encryptedJson)
                    } catch (ex: Exception) {
                        // Local backup succeeded; export failed
                    }
                }

                // 3. Save to Google Drive / Stream if provided
                if (outputStream != null) {
                    try {
                        // use closes the caller's stream after writing. A write failure reports
                        // Error and returns before the last-backup date is updated, even though
                        // the local copies were already written.
                        outputStream.use { stream ->
                            stream.write(encryptedJson.toByteArray(Charsets.UTF_8))
                            stream.flush()
                        }
                    } catch (e: Exception) {
                        _backupState.value = BackupUiState.Error("Erro ao gravar no destino: ${e.localizedMessage}")
                        return@launch
                    }
                }

                // Only reached when the internal write and any stream write succeeded. The stored
                // time and the displayed date are updated together.
                val now = System.currentTimeMillis()
                prefs.lastBackupTimestamp = now
                _lastBackupDate.value = formatDate(now)

                val destinationStr = if (outputStream != null) "no Google Drive / Arquivo" else "localmente"
                // Integer kilobytes of the internal file, at least 1. For example, 500 bytes gives
                // 0, which is raised to 1, and 3000 bytes gives 2.
                val sizeKb = (backupFile.length() / 1024).coerceAtLeast(1)

                _backupState.value = BackupUiState.Success(
                    "Backup 100% completo salvo $destinationStr com sucesso! ($sizeKb KB - ${finalConversations.size} conversas, ${finalMessages.size} mensagens, ${finalContacts.size} contatos, ${finalCalls.size} chamadas)."
                )
            } catch (e: Exception) {
                // Any other failure, such as in the internal write or in encryption, ends as Error
                // with the exception message.
                _backupState.value = BackupUiState.Error("Falha ao gerar backup: ${e.localizedMessage}")
            }
        }
    }

    /**
     * Restores an encrypted backup file, parsing encrypted JSON and inserting chats, 
     * messages, contacts, and calls into the Room DB.
     */
    fun restoreEncryptedBackup(passphrase: String, inputStream: InputStream? = null) {
        // A blank passphrase is rejected before any file is read.
        if (passphrase.isBlank()) {
            _backupState.value = BackupUiState.Error("Informe a senha de recuperação do backup.")
            return
        }

        viewModelScope.launch(Dispatchers.IO) {
            _backupState.value = BackupUiState.InProgress
            try {
                // A caller stream takes priority. Without one, the three file locations used by
                // createEncryptedBackup are tried.
                val encryptedJson = if (inputStream != null) {
                    // Read from the provided stream
                    try {
                        // use closes the reader and the caller's stream. A read failure reports
                        // its own error rather than the generic one at the end.
                        inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    } catch (e: Exception) {
                        _backupState.value = BackupUiState.Error("Falha ao ler arquivo de backup: ${e.localizedMessage}")
                        return@launch
                    }
                } else {
                    // Try internal file first
                    val internalFile = File(app.filesDir, "valvavo_backup.enc")
                    
                    // Try Public downloads file second
                    val downloadsFile by lazy { File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS), "ValvaVo_Backups/valvavo_backup.enc") }
                    
                    // Try external AppFiles directory third
                    val externalFile by lazy { File(app.getExternalFilesDir("Backups"), "valvavo_backup.enc") }

                    when {
                        // The first existing non-empty file wins, in this order: internal, public
                        // Downloads, app-specific external. The lazy files are only built if the
                        // earlier checks fail.
                        internalFile.exists() && internalFile.length() > 0 -> internalFile.readText()
                        downloadsFile.exists() && downloadsFile.length() > 0 -> downloadsFile.readText()
                        externalFile.exists() && externalFile.length() > 0 -> externalFile.readText()
                        else -> {
                            _backupState.value = BackupUiState.Error("Nenhum arquivo de backup encontrado. Você pode selecionar um arquivo .enc pelo botão 'Restaurar do Google Drive / Arquivo'.")
                            return@launch
                        }
                    }
                }

                // Parse EncryptedPayload
                val payloadMap = gson.fromJson(encryptedJson, Map::class.java)
                // Gson reads the payload as an untyped map, so a missing or non-string field
                // becomes null here and is rejected below.
                val ciphertext = payloadMap["ciphertext"] as? String
                val iv = payloadMap["iv"] as? String
                // Backups written before the salt was stored in the file used this fixed salt
                val salt = (payloadMap["salt"] as? String)?.let { android.util.Base64.decode(it, android.util.Base64.NO_WRAP) }
                    ?: "valvavo_backup_salt_2026".toByteArray(Charsets.UTF_8)
                // Derivation uses the same passphrase-and-salt call as createEncryptedBackup, so
                // both must match for decrypt to recover the JSON.
                val key = cryptoManager.deriveKeyFromPassphrase(passphrase, salt)

                // decrypt needs both fields. A missing one means the file does not have the layout
                // createEncryptedBackup writes.
                if (ciphertext == null || iv == null) {
                    _backupState.value = BackupUiState.Error("Formato de backup inválido ou arquivo danificado.")
                    return@launch
                }

                // An exception thrown by decrypt, for example on a wrong key, falls through to the
                // final catch.
                val decryptedJson = cryptoManager.decrypt(ciphertext, iv, key)
                // createEncryptedBackup always writes "app" with this text, so text without it is
                // reported as a wrong passphrase or a corrupted file.
                if (!decryptedJson.contains("ValvaVo")) {
                    _backupState.value = BackupUiState.Error("Integridade do arquivo de backup corrompida ou senha incorreta.")
                    return@launch
                }

                // Parse JSON to extract conversations, messages, contacts, and calls
                val root = JsonParser.parseString(decryptedJson).asJsonObject
                
                // Counts are the sizes of the parsed lists, not the rows actually written, and
                // stay 0 for sections missing from the file.
                var conversationsCount = 0
                var messagesCount = 0
                var contactsCount = 0
                var callsCount = 0

                // 1. Restore Conversations
                if (root.has("conversations")) {
                    // The TypeToken keeps the element type at runtime, so Gson builds entity
                    // objects instead of maps. A JSON null section becomes an empty list.
                    val type = object : TypeToken<List<com.valvavo.app.data.local.entity.ConversationEntity>>() {}.type
                    val conversations: List<com.valvavo.app.data.local.entity.ConversationEntity> = gson.fromJson(root.get("conversations"), type) ?: emptyList()
                    if (conversations.isNotEmpty()) {
                        db.conversationDao().insertAll(conversations)
                    }
                    conversationsCount = conversations.size
                }

                // 2. Restore Messages
                if (root.has("messages")) {
                    // Same pattern as conversations: every message in the file goes into a single
                    // insertAll call.
                    val type = object : TypeToken<List<com.valvavo.app.data.local.entity.MessageEntity>>() {}.type
                    val messages: List<com.valvavo.app.data.local.entity.MessageEntity> = gson.fromJson(root.get("messages"), type) ?: emptyList()
                    if (messages.isNotEmpty()) {
                        db.messageDao().insertAll(messages)
                    }
                    messagesCount = messages.size
                }

                // 3. Restore Contacts
                if (root.has("contacts")) {
                    val type = object : TypeToken<List<com.valvavo.app.data.local.entity.ContactEntity>>() {}.type
                    val contacts: List<com.valvavo.app.data.local.entity.ContactEntity> = gson.fromJson(root.get("contacts"), type) ?: emptyList()
                    if (contacts.isNotEmpty()) {
                        db.contactDao().insertAll(contacts)
                    }
                    contactsCount = contacts.size
                }

                // 4. Restore Calls
                if (root.has("calls")) {
                    val type = object : TypeToken<List<com.valvavo.app.data.local.entity.CallRecordEntity>>() {}.type
                    val calls: List<com.valvavo.app.data.local.entity.CallRecordEntity> = gson.fromJson(root.get("calls"), type) ?: emptyList()
                    if (calls.isNotEmpty()) {
                        db.callDao().insertAll(calls)
                    }
                    callsCount = calls.size
                }

                // A restore is no backup: the date stays the latest backup made, here or in the file
                val lastBackup = maxOf(prefs.lastBackupTimestamp, root.get("timestamp")?.asLong ?: 0L)
                prefs.lastBackupTimestamp = lastBackup
                _lastBackupDate.value = formatDate(lastBackup)

                _backupState.value = BackupUiState.Success(
                    "Backup 100% restaurado com sucesso! ($conversationsCount conversas, $messagesCount mensagens, $contactsCount contatos e $callsCount chamadas recuperados)."
                )
            } catch (e: Exception) {
                // Any failure after the file is read, including decryption or malformed JSON,
                // shows this one message.
                _backupState.value = BackupUiState.Error("Senha incorreta ou arquivo de backup inválido.")
            }
        }
    }

    /**
     * Clears only the stored authentication. Local chat data and backup files are left as they are
     * by this method.
     */
    fun logout() {
        prefs.clearAuth()
    }

    /**
     * Returns the no-backup message for 0. Otherwise it formats the time in the device locale as
     * day/month/year, a quoted literal word, then 24-hour hours and minutes, using a new formatter
     * on each call.
     */
    private fun formatDate(timestamp: Long): String {
        if (timestamp == 0L) return "Nenhum backup realizado"
        val formatter = SimpleDateFormat("dd/MM/yyyy 'às' HH:mm", Locale.getDefault())
        return formatter.format(Date(timestamp))
    }
}
