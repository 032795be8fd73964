// Stand-in for the app's backend (local runs and tests): the in-memory records it keeps and the
// JSON shapes it sends, read from the app's DTOs (data/remote/model) and WebSocketClient.
package stubserver

import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

class User(val id: String, val username: String, var passwordHash: String?, var displayName: String) {
    var avatarUrl: String? = null
    var bio: String = ""
    var phoneNumber: String? = null
    var virtualNumber: String? = null
    var recoveryKeyHash: String? = null
    var readReceipts = true
    var lastSeenVisibility = "everyone"
    var lastSeen: Instant? = null
    val contacts = LinkedHashMap<String, String?>() // contactUserId -> nickname
    val blocked = LinkedHashSet<String>()
    val fcmTokens = LinkedHashMap<String, Map<String, String>>()
}

class Session(
    val id: String, val userId: String, val token: String, val refreshToken: String,
    val deviceName: String, val ipAddress: String, val createdAt: Instant,
) { var lastActive: Instant = createdAt }

class Conversation(val id: String, val isGroup: Boolean, var title: String?, val createdAt: Instant) {
    var avatarUrl: String? = null
    val members = LinkedHashSet<String>()
    val admins = LinkedHashSet<String>()
    var adminOnlyMessage = false
    var adminOnlyEditInfo = false
    var adminOnlyAddMembers = false
    val hiddenFor = HashSet<String>()
    val clearedAt = HashMap<String, Instant>()
}

class Message(
    val id: String, val conversationId: String, val senderId: String, var content: String, val iv: String?,
    val messageType: String, val replyToId: String?, val clientMessageId: String?, val createdAt: Instant,
) {
    var isEdited = false
    var isDeleted = false
    val receipts = LinkedHashMap<String, String>() // userId -> "delivered" | "read"
    val reactions = LinkedHashMap<String, String>() // userId -> emoji
    val pushedTo = HashSet<String>() // users whose sockets already got it
}

class StatusPost(
    val id: String, val userId: String, val contentType: String, val content: String, val caption: String?,
    val backgroundColor: String?, val createdAt: Instant,
) {
    val expiresAt: Instant = createdAt.plusSeconds(24 * 3600)
    val views = LinkedHashMap<String, Instant>()
    val reactions = LinkedHashMap<String, Pair<String, Instant>>()
}

class CallRecord(val id: String, val callerId: String, val calleeId: String, val startedAt: Instant) {
    var status = "ringing"
    var answeredAt: Long = 0
    var endedAt: Instant? = null
    var durationSeconds = 0
    var offerSdp = ""
    val hiddenFor = HashSet<String>()
    fun peerOf(userId: String) = if (userId == callerId) calleeId else callerId
}

class StoredMedia(val bytes: ByteArray, val mimeType: String, val fileName: String)

/** Update notice settings; the app compares against its own version code 24. */
data class VersionSettings(
    val latestVersion: String = System.getProperty("stub.latestVersion") ?: "1.1.14",
    val latestVersionCode: Int = System.getProperty("stub.latestVersionCode")?.toIntOrNull() ?: 24,
    val minSupportedVersionCode: Int = System.getProperty("stub.minVersionCode")?.toIntOrNull() ?: 0,
    val message: String = System.getProperty("stub.updateMessage") ?: "",
    val apkUrl: String = System.getProperty("stub.apkUrl") ?: "",
    val downloadPortalUrl: String = "/download",
)

private val random = SecureRandom()
private val isoFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC)

fun iso(t: Instant?): String? = t?.let { isoFormat.format(it) }
fun now(): Instant = Instant.ofEpochMilli(System.currentTimeMillis())
fun newId(): String = UUID.randomUUID().toString()
fun randomToken(bytes: Int = 32): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
fun randomDigits(n: Int): String = (1..n).map { random.nextInt(10) }.joinToString("")
fun digits(s: String?): String = s.orEmpty().filter { it.isDigit() }

fun newRecoveryKey(): String {
    val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    return (0 until 4).joinToString("-") { (0 until 4).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("") }
}
fun normalizeRecoveryKey(k: String) = k.uppercase().filter { it.isLetterOrDigit() }

/** PBKDF2 hash as "salt:hash" (base64). */
fun hashSecret(secret: String, saltB64: String? = null): String {
    val salt = saltB64?.let { Base64.getDecoder().decode(it) } ?: ByteArray(16).also { random.nextBytes(it) }
    val spec = PBEKeySpec(secret.toCharArray(), salt, 10_000, 256)
    val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    val enc = Base64.getEncoder()
    return enc.encodeToString(salt) + ":" + enc.encodeToString(hash)
}
fun checkSecret(secret: String, stored: String?): Boolean =
    stored != null && java.security.MessageDigest.isEqual(hashSecret(secret, stored.substringBefore(':')).toByteArray(), stored.toByteArray())
