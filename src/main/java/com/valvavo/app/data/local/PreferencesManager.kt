/*
 * Keeps the app's settings, session data and per-user and per-conversation flags in one
 * SharedPreferences store. The store is encrypted when the keystore-backed master key and file can
 * be opened, and a plain private file otherwise. Each property reads the store on every get and
 * writes with apply on set, so a new value is visible at once in memory and reaches disk
 * asynchronously. Secrets go through secret/putSecret, which pick the encrypted store or a
 * per-application in-memory map. Four settings also push each write to a StateFlow, seeded from
 * the store once at construction, so observers see changes without polling.
 */
package com.valvavo.app.data.local

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.io.File
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The StateFlows belong to each instance, so a change made through one PreferencesManager is not
 * pushed to another instance's flows, even though both read the same preferences file.
 */
class PreferencesManager(private val context: Context) {

    /**
     * If the encrypted store cannot be opened, a plain private file with a different name is used
     * instead. Nothing is moved between the two files, so values saved in one are not visible in
     * the other. The secrets (tokens, backup passphrase, lock PIN) are then never written to it:
     * they are kept in memory only, shared by this app's instances, until the process ends.
     */
    private val prefs: SharedPreferences = try {
        // Building or loading the keystore key, or opening the encrypted file below, can throw.
        // Any exception lands in the catch, and the plain file is then used for the rest of this
        // instance's life.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        // Key names are encrypted deterministically (SIV), so a given key name always maps to the
        // same stored entry and lookups by name keep working. Values use randomized GCM.
        EncryptedSharedPreferences.create(
            context,
            "valvavo_secure_prefs",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (e: Exception) {
        // Se as preferências criptografadas não puderem ser abertas, usa um arquivo de preferências comum.
        context.getSharedPreferences("valvavo_prefs_fallback", Context.MODE_PRIVATE)
    }

    // Sem o armazenamento criptografado, os segredos ficam só na memória (null = gravados nele)
    private val memorySecrets: MutableMap<String, String>? = if (prefs is EncryptedSharedPreferences) null
        else synchronized(secretsInMemory) { secretsInMemory.getOrPut(context.applicationContext) { ConcurrentHashMap() } }

    /**
     * Uses the in-memory map while the fallback is active and the encrypted store otherwise. A key
     * never written returns null in both cases.
     */
    private fun secret(key: String): String? = if (memorySecrets != null) memorySecrets[key] else prefs.getString(key, null)

    /**
     * A null value deletes the entry in both branches. putString with null removes the key from
     * SharedPreferences, and the map branch calls remove explicitly because ConcurrentHashMap
     * rejects null values.
     */
    private fun putSecret(key: String, value: String?) {
        if (memorySecrets == null) prefs.edit().putString(key, value).apply()
        else if (value == null) memorySecrets.remove(key) else memorySecrets[key] = value
    }

    // StateFlow para monitorar mudanças na configuração do Drive em tempo real
    private val _googleDriveAccountFlow = MutableStateFlow(prefs.getString(KEY_GOOGLE_DRIVE_ACCOUNT, null))
    /**
     * Only the googleDriveAccount setter updates this flow. A value written to the same key any
     * other way is not reflected until a new instance is built.
     */
    val googleDriveAccountFlow: StateFlow<String?> = _googleDriveAccountFlow

    // StateFlow para monitorar a paleta de cores em tempo real
    private val _paletteFlow = MutableStateFlow(prefs.getString(KEY_COLOR_PALETTE, "m3_kit") ?: "m3_kit")
    /**
     * The seed uses the same default as colorPalette's getter, so the flow and the property agree
     * before any write.
     */
    val paletteFlow: StateFlow<String> = _paletteFlow

    // StateFlow para monitorar o Tema em tempo real
    private val _themeFlow = MutableStateFlow(prefs.getString(KEY_APP_THEME, "system") ?: "system")
    val themeFlow: StateFlow<String> = _themeFlow

    // StateFlow para monitorar o bloqueio de capturas de tela em tempo real
    private val _blockScreenshotsFlow = MutableStateFlow(prefs.getBoolean(KEY_BLOCK_SCREENSHOTS, false))
    val blockScreenshotsFlow: StateFlow<Boolean> = _blockScreenshotsFlow

    var serverUrl: String
        get() {
            val savedUrl = prefs.getString(KEY_SERVER_URL, null)
            // A saved URL is kept only if it contains none of the three listed host fragments. For
            // example, a saved URL on any other host is returned unchanged, while one matching a
            // fragment falls through to the default.
            if (savedUrl != null && !(savedUrl.contains("onrender.com") || savedUrl.contains("b4a.run") || savedUrl.contains("sslip.io"))) {
                return savedUrl
            }
            // Sem URL salva ou com um host antigo: grava e devolve o endereço padrão
            val officialUrl = "https://messaging-host.example"
            // The getter writes as a side effect. The first read with no URL, or with a matching
            // old host, persists the default, and later reads take the early return.
            prefs.edit().putString(KEY_SERVER_URL, officialUrl).apply()
            return officialUrl
        }
        set(value) = prefs.edit().putString(KEY_SERVER_URL, value).apply()

    /**
     * Routed through secret/putSecret. Under the fallback store the token lives only in memory and
     * is gone after the process ends, so isLoggedIn reads false on the next start.
     */
    var accessToken: String?
        get() = secret(KEY_ACCESS_TOKEN)
        set(value) = putSecret(KEY_ACCESS_TOKEN, value)

    var refreshToken: String?
        get() = secret(KEY_REFRESH_TOKEN)
        set(value) = putSecret(KEY_REFRESH_TOKEN, value)

    /**
     * Stored as a plain preference, not a secret. The per-user keys for the biometric flag,
     * PIN-lock flag and lock PIN are built from it, so changing it switches which of those values
     * are read.
     */
    var currentUserId: String?
        get() = prefs.getString(KEY_USER_ID, null)
        set(value) = prefs.edit().putString(KEY_USER_ID, value).apply()

    var currentUsername: String?
        get() = prefs.getString(KEY_USERNAME, null)
        set(value) = prefs.edit().putString(KEY_USERNAME, value).apply()

    var currentDisplayName: String?
        get() = prefs.getString(KEY_DISPLAY_NAME, null)
        set(value) = prefs.edit().putString(KEY_DISPLAY_NAME, value).apply()

    var currentUserPhone: String?
        get() = prefs.getString("current_user_phone", null)
        set(value) = prefs.edit().putString("current_user_phone", value).apply()

    var fcmToken: String?
        get() = prefs.getString("fcm_token", null)
        set(value) = prefs.edit().putString("fcm_token", value).apply()

    /**
     * Uses the same secret routing as the tokens, but clearAuth does not remove it, so it survives
     * sign-out.
     */
    var backupPassphrase: String?
        get() = secret(KEY_BACKUP_PASSPHRASE)
        set(value) = putSecret(KEY_BACKUP_PASSPHRASE, value)

    var isAutoBackupEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTO_BACKUP, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTO_BACKUP, value).apply()

    /**
     * Reads true when never set.
     */
    var isBackupWifiOnly: Boolean
        get() = prefs.getBoolean(KEY_BACKUP_WIFI_ONLY, true)
        set(value) = prefs.edit().putBoolean(KEY_BACKUP_WIFI_ONLY, value).apply()

    /**
     * 0 is the default when the key is absent.
     */
    var lastBackupTimestamp: Long
        get() = prefs.getLong(KEY_LAST_BACKUP, 0L)
        set(value) = prefs.edit().putLong(KEY_LAST_BACKUP, value).apply()

    var googleDriveAccount: String?
        get() = prefs.getString(KEY_GOOGLE_DRIVE_ACCOUNT, null)
        set(value) {
            prefs.edit().putString(KEY_GOOGLE_DRIVE_ACCOUNT, value).apply()
            // Updating the flow after the write keeps it equal to what the getter returns.
            // Assigning a value equal to the current one emits nothing, since StateFlow conflates
            // equal values.
            _googleDriveAccountFlow.value = value
        }

    var colorPalette: String
        get() = prefs.getString(KEY_COLOR_PALETTE, "m3_kit") ?: "m3_kit"
        set(value) {
            prefs.edit().putString(KEY_COLOR_PALETTE, value).apply()
            _paletteFlow.value = value
        }

    var appTheme: String
        get() = prefs.getString(KEY_APP_THEME, "system") ?: "system"
        set(value) {
            prefs.edit().putString(KEY_APP_THEME, value).apply()
            _themeFlow.value = value
        }

    var isBiometricEnabled: Boolean
        get() {
            // Stored under biometric_enabled_<userId>; for example, user 42 reads
            // biometric_enabled_42. With no user id, or a blank one, the getter returns false
            // without touching the store.
            val userId = currentUserId ?: return false
            if (userId.isBlank()) return false
            return prefs.getBoolean("${KEY_BIOMETRIC_ENABLED}_${userId}", false)
        }
        set(value) {
            // With no signed-in user the write is dropped, so enabling this before currentUserId
            // is set has no effect.
            val userId = currentUserId ?: return
            prefs.edit().putBoolean("${KEY_BIOMETRIC_ENABLED}_${userId}", value).apply()
        }

    /**
     * Uses the same per-user key scheme and null/blank handling as isBiometricEnabled.
     */
    var isPinLockEnabled: Boolean
        get() {
            val userId = currentUserId ?: return false
            if (userId.isBlank()) return false
            return prefs.getBoolean("${KEY_PIN_LOCK_ENABLED}_${userId}", false)
        }
        set(value) {
            val userId = currentUserId ?: return
            prefs.edit().putBoolean("${KEY_PIN_LOCK_ENABLED}_${userId}", value).apply()
        }

    /**
     * Built with the same per-user key as the flags but stored as a secret. Under the fallback
     * store the PIN is forgotten when the process ends, while isPinLockEnabled stays persisted.
     */
    var appLockPin: String?
        get() {
            val userId = currentUserId ?: return null
            if (userId.isBlank()) return null
            return secret("${KEY_APP_LOCK_PIN}_${userId}")
        }
        set(value) {
            val userId = currentUserId ?: return
            putSecret("${KEY_APP_LOCK_PIN}_${userId}", value)
        }

    /**
     * selfDestructExpiresAt recognises 24h, 7d and 30d; any other string, including the default
     * off, gives 0 (no expiry). For example, 7d with createdAt 1_000 gives 1_000 + 7 × 86_400_000
     * = 604_801_000.
     */
    var selfDestructTimer: String
        get() = prefs.getString(KEY_SELF_DESTRUCT_TIMER, "off") ?: "off"
        set(value) = prefs.edit().putString(KEY_SELF_DESTRUCT_TIMER, value).apply()

    /** Quando expira uma mensagem criada em [createdAt] pelo temporizador escolhido; 0 = não expira. */
    fun selfDestructExpiresAt(createdAt: Long): Long = when (selfDestructTimer) {
        "24h" -> createdAt + 86_400_000L
        "7d" -> createdAt + 7 * 86_400_000L
        "30d" -> createdAt + 30 * 86_400_000L
        else -> 0L
    }

    var blockScreenshots: Boolean
        get() = prefs.getBoolean(KEY_BLOCK_SCREENSHOTS, false)
        set(value) {
            prefs.edit().putBoolean(KEY_BLOCK_SCREENSHOTS, value).apply()
            // Updated after the write, as with the other flow-backed settings, so observers can
            // react to the new value without polling.
            _blockScreenshotsFlow.value = value
        }

    var readReceiptsEnabled: Boolean
        get() = prefs.getBoolean(KEY_READ_RECEIPTS, true)
        set(value) = prefs.edit().putBoolean(KEY_READ_RECEIPTS, value).apply()

    var lastSeenVisibility: String
        get() = prefs.getString(KEY_LAST_SEEN, "everyone") ?: "everyone"
        set(value) = prefs.edit().putString(KEY_LAST_SEEN, value).apply()

    var highPriorityNotifications: Boolean
        get() = prefs.getBoolean(KEY_HIGH_PRIORITY_NOTIFS, true)
        set(value) = prefs.edit().putBoolean(KEY_HIGH_PRIORITY_NOTIFS, value).apply()

    var conversationSounds: Boolean
        get() = prefs.getBoolean(KEY_CONV_SOUNDS, true)
        set(value) = prefs.edit().putBoolean(KEY_CONV_SOUNDS, value).apply()

    var mediaAutoDownloadWifiOnly: Boolean
        get() = prefs.getBoolean(KEY_MEDIA_WIFI_ONLY, false)
        set(value) = prefs.edit().putBoolean(KEY_MEDIA_WIFI_ONLY, value).apply()

    var hdMediaQuality: Boolean
        get() = prefs.getBoolean(KEY_HD_MEDIA, true)
        set(value) = prefs.edit().putBoolean(KEY_HD_MEDIA, value).apply()

    var userBio: String
        get() = prefs.getString(KEY_USER_BIO, "Disponível no ValvaVo") ?: "Disponível no ValvaVo"
        set(value) = prefs.edit().putString(KEY_USER_BIO, value).apply()

    var userAvatarUrl: String?
        get() = prefs.getString(KEY_USER_AVATAR, null)
        set(value) = prefs.edit().putString(KEY_USER_AVATAR, value).apply()

    fun getLockedConversations(): Set<String> {
        // The returned set must not be mutated by callers, which is why setConversationLocked
        // copies it before editing.
        return prefs.getStringSet(KEY_LOCKED_CONVERSATIONS, emptySet()) ?: emptySet()
    }

    fun isConversationLocked(conversationId: String): Boolean {
        return getLockedConversations().contains(conversationId)
    }

    fun setConversationLocked(conversationId: String, locked: Boolean) {
        // Copying into a new set matters: passing back the same instance getStringSet returned may
        // not be seen as a change, and then nothing is saved.
        val current = getLockedConversations().toMutableSet()
        if (locked) {
            current.add(conversationId)
        } else {
            current.remove(conversationId)
        }
        prefs.edit().putStringSet(KEY_LOCKED_CONVERSATIONS, current).apply()
    }

    var callRingtoneUri: String?
        get() = prefs.getString(KEY_CALL_RINGTONE_URI, null)
        set(value) = prefs.edit().putString(KEY_CALL_RINGTONE_URI, value).apply()

    var callRingtoneName: String
        get() = prefs.getString(KEY_CALL_RINGTONE_NAME, "Padrão do Sistema") ?: "Padrão do Sistema"
        set(value) = prefs.edit().putString(KEY_CALL_RINGTONE_NAME, value).apply()

    var notificationRingtoneUri: String?
        get() = prefs.getString(KEY_NOTIF_RINGTONE_URI, null)
        set(value) = prefs.edit().putString(KEY_NOTIF_RINGTONE_URI, value).apply()

    var notificationRingtoneName: String
        get() = prefs.getString(KEY_NOTIF_RINGTONE_NAME, "Padrão do Sistema") ?: "Padrão do Sistema"
        set(value) = prefs.edit().putString(KEY_NOTIF_RINGTONE_NAME, value).apply()

    /**
     * Requires both a non-empty token and a non-empty user id. After clearAuth both are gone; with
     * the fallback store, a process restart clears only the token, which is still enough to make
     * this false.
     */
    val isLoggedIn: Boolean
        get() = !accessToken.isNullOrEmpty() && !currentUserId.isNullOrEmpty()

    fun clearAuth() {
        // Read before the editor removes user_id, because the per-user keys below are built from
        // it.
        val userId = currentUserId
        // All removals go into one editor and are committed together by the single apply below.
        val editor = prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USERNAME)
            .remove(KEY_DISPLAY_NAME)
            .remove(KEY_USER_BIO)
            .remove(KEY_USER_AVATAR)
            .remove(KEY_BIOMETRIC_ENABLED)
            .remove(KEY_PIN_LOCK_ENABLED)
            .remove(KEY_APP_LOCK_PIN)
        // Per-user keys are removed only when an id was signed in. Otherwise, flags saved under
        // earlier users' ids stay in the store.
        if (!userId.isNullOrBlank()) {
            editor.remove("${KEY_BIOMETRIC_ENABLED}_${userId}")
                .remove("${KEY_PIN_LOCK_ENABLED}_${userId}")
                .remove("${KEY_APP_LOCK_PIN}_${userId}")
        }
        editor.apply()
        // Under the fallback store the tokens and PIN live in the shared map, so they are removed
        // there too. With the encrypted store, memorySecrets is null and this step is skipped.
        memorySecrets?.keys?.removeAll(setOf(KEY_ACCESS_TOKEN, KEY_REFRESH_TOKEN, "${KEY_APP_LOCK_PIN}_${userId}"))
        
        // Apaga todas as fotos de perfil deixadas no armazenamento local do aplicativo
        try {
            // Deletes avatar_current.jpg and then every file in filesDir whose name starts with
            // avatar_, which includes it again. Any exception is swallowed so sign-out still
            // finishes.
            val dir = context.filesDir
            File(dir, "avatar_current.jpg").delete()
            dir.listFiles()?.forEach {
                if (it.name.startsWith("avatar_")) {
                    it.delete()
                }
            }
        } catch (e: Exception) {
            // Ignora falhas de exclusão silenciosamente
        }
    }

    fun getContactCustomName(userId: String): String? {
        // Names are scoped by the signed-in user, or by the literal owner global when none is set.
        // For example, owner u1 and contact u2 use contact_name_u1_u2.
        val ownerId = currentUserId ?: "global"
        val key = "contact_name_${ownerId}_${userId}"
        val name = prefs.getString(key, null)
        // A blank stored name counts as unset, and a non-blank one is returned trimmed.
        return if (name.isNullOrBlank()) null else name.trim()
    }

    fun setContactCustomName(userId: String, customName: String) {
        val ownerId = currentUserId ?: "global"
        val key = "contact_name_${ownerId}_${userId}"
        // Stored trimmed, so a name of only spaces is saved but then read back as null.
        prefs.edit().putString(key, customName.trim()).apply()
    }

    fun getChatWallpaper(conversationId: String?): String? {
        // A non-blank per-conversation wallpaper wins. Otherwise the global wallpaper is returned,
        // which may itself be null.
        if (!conversationId.isNullOrBlank()) {
            val customKey = "chat_wallpaper_${conversationId}"
            val customWallpaper = prefs.getString(customKey, null)
            if (!customWallpaper.isNullOrBlank()) {
                return customWallpaper
            }
        }
        return prefs.getString(KEY_GLOBAL_WALLPAPER, null)
    }

    fun setChatWallpaper(conversationId: String?, value: String?) {
        // A null or blank conversation id targets the global wallpaper. In both branches a null
        // value removes the key instead of storing null.
        if (!conversationId.isNullOrBlank()) {
            val customKey = "chat_wallpaper_${conversationId}"
            if (value == null) {
                prefs.edit().remove(customKey).apply()
            } else {
                prefs.edit().putString(customKey, value).apply()
            }
        } else {
            if (value == null) {
                prefs.edit().remove(KEY_GLOBAL_WALLPAPER).apply()
            } else {
                prefs.edit().putString(KEY_GLOBAL_WALLPAPER, value).apply()
            }
        }
    }

    fun isUserBlocked(userId: String): Boolean {
        // Blocked ids live in one set with no per-owner scope, unlike contact names, so they
        // persist across accounts on this device.
        val blocked = prefs.getStringSet("blocked_users_set", emptySet()) ?: emptySet()
        return blocked.contains(userId)
    }

    fun setUserBlocked(userId: String, blocked: Boolean) {
        // Copied into a new mutable set for the same reason as in setConversationLocked; a missing
        // set starts empty.
        val blockedIds = prefs.getStringSet("blocked_users_set", emptySet())?.toMutableSet() ?: mutableSetOf()
        if (blocked) {
            blockedIds.add(userId)
        } else {
            blockedIds.remove(userId)
        }
        prefs.edit().putStringSet("blocked_users_set", blockedIds).apply()
    }

    fun getBlockedUserIds(): Set<String> {
        return prefs.getStringSet("blocked_users_set", emptySet()) ?: emptySet()
    }

    fun getContactLastSeen(userId: String): Long? {
        // A missing key and a stored 0 both read as null. Because setContactLastSeen ignores
        // non-positive timestamps, only positive values are ever written here.
        val ts = prefs.getLong("contact_last_seen_$userId", 0L)
        return if (ts > 0) ts else null
    }

    fun setContactLastSeen(userId: String, timestamp: Long) {
        if (timestamp > 0) {
            prefs.edit().putLong("contact_last_seen_$userId", timestamp).apply()
        }
    }

    fun setConversationMutedUntil(convId: String, untilTimestamp: Long) {
        // Stores an absolute time in milliseconds, with -1 meaning muted indefinitely.
        prefs.edit().putLong("conv_muted_until_$convId", untilTimestamp).apply()
    }

    fun isConversationMuted(convId: String): Boolean {
        val mutedUntil = prefs.getLong("conv_muted_until_$convId", 0L)
        if (mutedUntil == -1L) return true // indefinidamente
        // Any other value mutes only while it is in the future. For example, 0 or a past time
        // reads as unmuted, and the stale key is left in place.
        return mutedUntil > System.currentTimeMillis()
    }

    fun unmuteConversation(convId: String) {
        prefs.edit().remove("conv_muted_until_$convId").apply()
    }

    fun getConversationMutedUntil(convId: String): Long {
        // Returns the raw stored value: 0 when never muted or after unmuteConversation, and -1 for
        // an indefinite mute.
        return prefs.getLong("conv_muted_until_$convId", 0L)
    }

    /**
     * The constants are the stored key names; renaming one orphans values already saved under the
     * old name. secretsInMemory is weakly keyed by application context, so every instance in the
     * process shares one map per application. Lookup is synchronized, and each inner map is a
     * ConcurrentHashMap.
     */
    companion object {
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USERNAME = "username"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_BACKUP_PASSPHRASE = "backup_passphrase"
        private const val KEY_AUTO_BACKUP = "auto_backup"
        private const val KEY_BACKUP_WIFI_ONLY = "backup_wifi_only"
        private const val KEY_LAST_BACKUP = "last_backup"
        private const val KEY_COLOR_PALETTE = "color_palette"
        private const val KEY_APP_THEME = "app_theme"
        private const val KEY_BIOMETRIC_ENABLED = "biometric_enabled"
        private const val KEY_PIN_LOCK_ENABLED = "pin_lock_enabled"
        private const val KEY_APP_LOCK_PIN = "app_lock_pin"
        private const val KEY_SELF_DESTRUCT_TIMER = "self_destruct_timer"
        private const val KEY_BLOCK_SCREENSHOTS = "block_screenshots"
        private const val KEY_GLOBAL_WALLPAPER = "chat_wallpaper_global"
        private const val KEY_GOOGLE_DRIVE_ACCOUNT = "google_drive_account"
        private const val KEY_READ_RECEIPTS = "read_receipts"
        private const val KEY_LAST_SEEN = "last_seen"
        private const val KEY_HIGH_PRIORITY_NOTIFS = "high_priority_notifs"
        private const val KEY_CONV_SOUNDS = "conv_sounds"
        private const val KEY_MEDIA_WIFI_ONLY = "media_wifi_only"
        private const val KEY_HD_MEDIA = "hd_media"
        private const val KEY_USER_BIO = "user_bio"
        private const val KEY_USER_AVATAR = "user_avatar"
        private const val KEY_LOCKED_CONVERSATIONS = "locked_conversations"
        private const val KEY_CALL_RINGTONE_URI = "call_ringtone_uri"
        private const val KEY_CALL_RINGTONE_NAME = "call_ringtone_name"
        private const val KEY_NOTIF_RINGTONE_URI = "notif_ringtone_uri"
        private const val KEY_NOTIF_RINGTONE_NAME = "notif_ringtone_name"

        // Segredos de cada app (por Application) quando o armazenamento criptografado falha
        private val secretsInMemory = WeakHashMap<Context, MutableMap<String, String>>()
    }
}
