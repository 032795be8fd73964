// Stand-in for the app's backend (local runs and tests): the REST endpoints of ApiService under
// `api/`, plus the anonymous media, music and download paths, routed onto the Backend.
package stubserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.time.Instant

/**
 * Answers the app's HTTP calls from in-memory Backend state. StubServer builds a Req for each
 * request and takes the first Route in routes whose method and segment count match and whose
 * literal segments are equal. It copies that route's {name} segments into Req.params and, for auth
 * routes, sets Req.session from the bearer token before running the handler. Because the first
 * match wins, GET api/messages/conversations must stay ahead of GET api/messages/{id}, which also
 * has three segments. A handler's MockResponse is sent as is, a Pair such as created's 201 with
 * its body sets the status, and any other value goes out as JSON with 200.
 */
class Req(val b: Backend, val method: String, val url: HttpUrl, val headers: Headers, val body: Buffer) {
    var params: Map<String, String> = emptyMap()
    var session: Session? = null
    val me: User get() = b.user(session!!.userId)
    val host: String get() = headers["Host"] ?: "${url.host}:${url.port}"
    val ip: String get() = headers["X-Forwarded-For"]?.substringBefore(',')?.trim() ?: "local"
    val json: JsonObject by lazy {
        runCatching { JsonParser.parseString(body.clone().readUtf8()).takeIf { it.isJsonObject }?.asJsonObject }.getOrNull() ?: JsonObject()
    }
    fun p(name: String) = params.getValue(name)
    fun q(name: String): String? = url.queryParameter(name)
}

class Route(val method: String, pattern: String, val auth: Boolean, val handle: Req.() -> Any?) {
    private val parts = pattern.split('/')
    fun match(method: String, segs: List<String>): Map<String, String>? {
        if (method != this.method || segs.size != parts.size) return null
        val out = HashMap<String, String>()
        for ((p, s) in parts.zip(segs)) {
            if (p.startsWith("{")) out[p.trim('{', '}')] = s else if (p != s) return null
        }
        return out
    }
}

fun ok(message: String = "OK", vararg extra: Pair<String, Any?>) = mapOf("success" to true, "message" to message) + extra
fun created(body: Any?) = 201 to body

private val usernameRule = Regex("[a-z0-9._]{3,32}")
private val visibilities = setOf("everyone", "contacts", "nobody")

private fun JsonObject.strings(key: String): List<String> =
    (get(key)?.takeIf { it.isJsonArray } as? JsonArray)?.mapNotNull { it.takeIf { e -> e.isJsonPrimitive }?.asString }.orEmpty()

private fun Backend.group(me: User, id: String): Conversation =
    conversationFor(me.id, id).also { if (!it.isGroup) fail(400, "Esta conversa não é um grupo.") }

private fun Backend.requireAdmin(c: Conversation, me: User) {
    if (me.id !in c.admins) fail(403, "Somente administradores podem fazer isso.")
}

private fun Backend.memberJson(c: Conversation, id: String, viewerId: String): Map<String, Any?>? = users[id]?.let { u ->
    mapOf("id" to u.id, "username" to u.username, "displayName" to u.displayName, "avatarUrl" to u.avatarUrl,
        "bio" to u.bio, "isAdmin" to (id in c.admins), "isOnline" to (isOnline(id) && !blockedEitherWay(id, viewerId)))
}

/** Device phones match a user's phone or virtual number on their digits; a national/international prefix may differ. */
private fun phonesMatch(a: String, b: String) =
    a.isNotEmpty() && b.isNotEmpty() && (a == b || (minOf(a.length, b.length) >= 8 && (a.endsWith(b) || b.endsWith(a))))

val routes: List<Route> = listOf(
    // ── Auth ──
    Route("POST", "api/auth/register", false) {
        val username = json.s("username")?.trim()?.lowercase().orEmpty()
        val password = json.s("password").orEmpty()
        if (!usernameRule.matches(username)) fail(400, "Nome de usuário inválido: use de 3 a 32 letras minúsculas, números, ponto ou sublinhado.")
        if (password.length < 4) fail(400, "A senha deve ter pelo menos 4 caracteres.")
        if (b.byUsername(username) != null) fail(409, "Este nome de usuário já está em uso.")
        val user = User(newId(), username, hashSecret(password), json.s("displayName")?.trim()?.ifBlank { null } ?: username)
        val key = newRecoveryKey()
        user.recoveryKeyHash = hashSecret(normalizeRecoveryKey(key))
        b.users[user.id] = user
        created(b.authResponse(user, b.newSession(user, json.s("deviceName") ?: "Android Device", ip)) + ("recoveryKey" to key))
    },
    Route("POST", "api/auth/login", false) {
        val user = b.byUsername(json.s("username")?.trim()?.lowercase().orEmpty())
        if (user == null || !checkSecret(json.s("password").orEmpty(), user.passwordHash)) fail(401, "Usuário ou senha incorretos.")
        b.authResponse(user, b.newSession(user, json.s("deviceName"), ip))
    },
    Route("POST", "api/auth/recover", false) {
        val user = b.byUsername(json.s("username")?.trim()?.lowercase().orEmpty())
        val newPassword = json.s("newPassword").orEmpty()
        when {
            user == null || !checkSecret(normalizeRecoveryKey(json.s("recoveryKey").orEmpty()), user.recoveryKeyHash) ->
                mapOf("success" to false, "error" to "Usuário ou chave de recuperação incorretos.")
            newPassword.length < 4 -> mapOf("success" to false, "error" to "A nova senha deve ter pelo menos 4 caracteres.")
            else -> {
                user.passwordHash = hashSecret(newPassword)
                b.sessions.values.filter { it.userId == user.id }.forEach { b.revokeSession(it) }
                ok("Senha redefinida com sucesso! Faça login.")
            }
        }
    },
    Route("POST", "api/auth/virtual-number/request", false) {
        val number = digits(json.s("virtualNumber"))
        if (number.length != 8) fail(400, "O número virtual deve conter exatamente 8 dígitos.")
        val code = randomDigits(4)
        b.virtualCodes[number] = code to now().plusSeconds(600)
        mapOf("code" to code, "virtualNumber" to number, "expiresAt" to iso(b.virtualCodes[number]!!.second))
    },
    Route("POST", "api/auth/virtual-number/verify", false) {
        val number = digits(json.s("virtualNumber"))
        val pending = b.virtualCodes[number]
        if (pending == null || pending.second.isBefore(now()) || pending.first != json.s("code")?.trim()) fail(401, "Código de verificação incorreto ou expirado.")
        b.virtualCodes.remove(number)
        val name = json.s("displayName")?.trim()?.ifBlank { null }
        val user = b.users.values.firstOrNull { it.virtualNumber == number } ?: User(newId(),
            generateSequence(0) { it + 1 }.map { if (it == 0) "v$number" else "v${number}_$it" }.first { b.byUsername(it) == null },
            null, name ?: "ID $number").also { it.virtualNumber = number; it.phoneNumber = number; b.users[it.id] = it }
        if (name != null && user.displayName.startsWith("ID ")) user.displayName = name
        b.authResponse(user, b.newSession(user, json.s("deviceName"), ip))
    },
    Route("GET", "api/auth/sessions", true) {
        b.sessions.values.filter { it.userId == me.id }.map {
            mapOf("id" to it.id, "user_id" to it.userId, "device_name" to it.deviceName, "ip_address" to it.ipAddress,
                "last_active" to iso(it.lastActive), "created_at" to iso(it.createdAt), "is_current" to (it === session))
        }
    },
    Route("DELETE", "api/auth/sessions/{id}", true) {
        val s = b.sessions.values.firstOrNull { it.id == p("id") && it.userId == me.id } ?: fail(404, "Sessão não encontrada.")
        b.revokeSession(s)
        ok("Sessão encerrada.")
    },
    Route("POST", "api/auth/sessions/revoke-others", true) {
        val others = b.sessions.values.filter { it.userId == me.id && it !== session }
        others.forEach { b.revokeSession(it) }
        ok("Outras sessões encerradas.", "revoked" to others.size)
    },

    // ── Users ──
    Route("GET", "api/users/search", true) {
        val q = q("q").orEmpty().trim().removePrefix("@").lowercase()
        val qDigits = digits(q)
        if (q.isEmpty()) return@Route emptyList<Any>()
        b.users.values.filter { u ->
            u.id != me.id && me.id !in u.blocked && (u.id == q || u.username.contains(q) || u.displayName.lowercase().contains(q) ||
                (qDigits.length >= 4 && qDigits.length == q.length && (digits(u.phoneNumber).contains(qDigits) || digits(u.virtualNumber).contains(qDigits))))
        }.sortedWith(compareBy({ it.username != q }, { !it.username.startsWith(q) }, { it.username })).take(20).map { b.userJson(it, me.id) }
    },
    Route("GET", "api/users/profile/{id}", true) { b.userJson(b.user(p("id")), me.id) },
    Route("PUT", "api/users/profile", true) {
        val u = me
        json.s("displayName")?.trim()?.takeIf { it.isNotEmpty() }?.let { u.displayName = it }
        if (json.has("bio")) u.bio = json.s("bio").orEmpty()
        if (json.has("phoneNumber")) u.phoneNumber = json.s("phoneNumber")?.trim()?.ifBlank { null }
        if (json.has("avatarUrl")) u.avatarUrl = json.s("avatarUrl")?.ifBlank { null }
        b.userJson(u, u.id)
    },
    Route("PUT", "api/users/preferences", true) {
        (json.b("read_receipts_enabled") ?: json.b("readReceiptsEnabled"))?.let { me.readReceipts = it }
        (json.s("last_seen_visibility") ?: json.s("lastSeenVisibility"))?.let {
            if (it !in visibilities) fail(400, "Visibilidade inválida: use everyone, contacts ou nobody.")
            me.lastSeenVisibility = it
        }
        ok("Preferências salvas.", "read_receipts_enabled" to me.readReceipts, "last_seen_visibility" to me.lastSeenVisibility)
    },
    Route("GET", "api/users/contacts", true) { me.contacts.keys.mapNotNull { b.users[it] }.map { b.contactJson(me, it) } },
    Route("POST", "api/users/contacts", true) {
        val c = b.user(json.s("contactUserId"))
        if (c.id == me.id) fail(400, "Você não pode adicionar a si mesmo.")
        me.contacts[c.id] = json.s("nickname")?.ifBlank { null } ?: me.contacts[c.id]
        created(b.contactJson(me, c))
    },
    Route("PUT", "api/users/contacts/{id}", true) {
        if (p("id") !in me.contacts) fail(404, "Contato não encontrado.")
        me.contacts[p("id")] = json.s("nickname")?.trim()?.ifBlank { null }
        ok("Contato atualizado.")
    },
    Route("DELETE", "api/users/contacts/{id}", true) {
        me.contacts.remove(p("id"))
        ok("Contato removido.")
    },
    Route("POST", "api/users/sync-contacts", true) {
        val matched = LinkedHashMap<String, Map<String, Any?>>()
        (json.get("contacts") as? JsonArray)?.forEach { entry ->
            val phones = (entry as? JsonObject)?.strings("phones").orEmpty()
            for (raw in phones) {
                val d = digits(raw)
                val u = b.users.values.firstOrNull { it.id != me.id && it.id !in matched && (phonesMatch(d, digits(it.phoneNumber)) || phonesMatch(d, digits(it.virtualNumber))) } ?: continue
                if (u.id !in me.contacts) me.contacts[u.id] = null
                matched[u.id] = mapOf("contactUserId" to u.id, "username" to u.username, "displayName" to u.displayName,
                    "avatarUrl" to u.avatarUrl, "publicKey" to null, "bio" to u.bio, "phoneNumber" to u.phoneNumber, "matchedPhone" to raw)
            }
        }
        mapOf("contacts" to matched.values.toList())
    },
    Route("POST", "api/users/fcm-token", true) {
        val token = json.s("token")?.takeIf { it.isNotBlank() } ?: fail(400, "Token ausente.")
        me.fcmTokens[token] = json.keySet().filter { it != "token" }.associateWith { json.s(it).orEmpty() }
        ok("Token registrado.")
    },
    // The app sends it at logout without waiting, so often after its login is gone: the token names the device
    Route("DELETE", "api/users/fcm-token", false) {
        json.s("token")?.let { token -> b.users.values.forEach { it.fcmTokens.remove(token) } }
        ok("Token removido.")
    },
    Route("POST", "api/users/block", true) {
        val target = b.user(json.s("blockedUserId") ?: json.s("targetUserId") ?: json.s("userId"))
        if (target.id == me.id) fail(400, "Você não pode bloquear a si mesmo.")
        me.blocked.add(target.id)
        b.emit(target.id, "user:status", b.presenceJson(me, target.id))
        ok("Usuário bloqueado.")
    },
    Route("DELETE", "api/users/unblock/{id}", true) {
        me.blocked.remove(p("id"))
        b.users[p("id")]?.let { b.emit(it.id, "user:status", b.presenceJson(me, it.id)) }
        ok("Usuário desbloqueado.")
    },
    Route("GET", "api/users/blocked", true) { me.blocked.mapNotNull { b.users[it] }.map { b.userJson(it, me.id) } },

    // ── Conversations and messages (literal paths before {conversationId}/{messageId}) ──
    Route("GET", "api/messages/conversations", true) {
        b.conversations.values.filter { me.id in it.members && me.id !in it.hiddenFor }
            .map { b.conversationJson(it, me.id) }.sortedByDescending { it["updatedAt"] as String }
    },
    Route("POST", "api/messages/conversations/direct", true) {
        val other = b.user(json.s("targetUserId") ?: json.s("otherUserId") ?: json.s("userId") ?: fail(400, "Informe o usuário (targetUserId)."))
        b.conversationJson(b.directConversation(me, other), me.id)
    },
    Route("POST", "api/messages/groups", true) {
        val title = json.s("title")?.trim().orEmpty()
        if (title.isEmpty()) fail(400, "Informe o nome do grupo.")
        val ids = json.strings("memberIds").distinct().filter { it != me.id }
        if (ids.isEmpty()) fail(400, "Selecione pelo menos um participante.")
        ids.forEach { b.user(it) }
        val c = Conversation(newId(), true, title, now())
        c.members.add(me.id); c.members.addAll(ids); c.admins.add(me.id)
        b.conversations[c.id] = c
        created(b.conversationJson(c, me.id))
    },
    Route("GET", "api/messages/conversations/{id}/members", true) {
        val c = b.conversationFor(me.id, p("id"))
        c.members.mapNotNull { b.memberJson(c, it, me.id) }
    },
    Route("POST", "api/messages/conversations/{id}/members", true) {
        val c = b.group(me, p("id"))
        if (c.adminOnlyAddMembers) b.requireAdmin(c, me)
        val ids = json.strings("memberIds").distinct().filter { it !in c.members }
        ids.forEach { b.user(it) }
        c.members.addAll(ids)
        ok("${ids.size} participante(s) adicionado(s).")
    },
    Route("DELETE", "api/messages/conversations/{id}/members/{memberId}", true) {
        val c = b.group(me, p("id"))
        val target = p("memberId")
        if (target != me.id) b.requireAdmin(c, me)
        if (!c.members.remove(target)) fail(404, "Participante não encontrado.")
        c.admins.remove(target)
        if (c.admins.isEmpty()) c.members.firstOrNull()?.let { c.admins.add(it) }
        if (c.members.isEmpty()) b.conversations.remove(c.id)
        ok(if (target == me.id) "Você saiu do grupo." else "Participante removido.")
    },
    Route("POST", "api/messages/conversations/{id}/read", true) { b.markConversationRead(me, p("id")); ok() },
    Route("DELETE", "api/messages/conversations/{id}/clear", true) { b.clearConversation(me, p("id")); ok("Conversa limpa.") },
    Route("DELETE", "api/messages/conversations/{id}", true) {
        val c = b.conversations[p("id")] ?: fail(404, "Conversa não encontrada.")
        if (!c.isGroup && me.id !in c.members) fail(403, "Você não participa desta conversa.")
        if (c.isGroup && c.members.remove(me.id)) {
            c.admins.remove(me.id)
            if (c.admins.isEmpty()) c.members.firstOrNull()?.let { c.admins.add(it) }
        }
        c.hiddenFor.add(me.id)
        c.clearedAt[me.id] = now()
        ok("Conversa apagada.")
    },
    Route("PUT", "api/messages/groups/{id}/admins/{userId}", true) {
        val c = b.group(me, p("id"))
        b.requireAdmin(c, me)
        val target = p("userId")
        if (target !in c.members) fail(404, "Participante não encontrado.")
        val flag = json.b("isAdmin") ?: json.b("admin") ?: json.keySet().firstNotNullOfOrNull { json.b(it) } ?: fail(400, "Informe isAdmin.")
        if (!flag && c.admins == setOf(target)) fail(400, "O grupo precisa de pelo menos um administrador.")
        if (flag) c.admins.add(target) else c.admins.remove(target)
        ok(if (flag) "Participante promovido a administrador." else "Administrador removido.")
    },
    Route("PUT", "api/messages/groups/{id}/permissions", true) {
        val c = b.group(me, p("id"))
        b.requireAdmin(c, me)
        (json.b("adminOnlyMessage") ?: json.b("admin_only_message"))?.let { c.adminOnlyMessage = it }
        (json.b("adminOnlyEditInfo") ?: json.b("admin_only_edit_info"))?.let { c.adminOnlyEditInfo = it }
        (json.b("adminOnlyAddMembers") ?: json.b("admin_only_add_members"))?.let { c.adminOnlyAddMembers = it }
        ok("Permissões atualizadas.")
    },
    Route("PUT", "api/messages/groups/{id}", true) {
        val c = b.group(me, p("id"))
        if (c.adminOnlyEditInfo) b.requireAdmin(c, me)
        json.s("title")?.trim()?.takeIf { it.isNotEmpty() }?.let { c.title = it }
        if (json.has("avatarUrl")) c.avatarUrl = json.s("avatarUrl")?.ifBlank { null }
        ok("Grupo atualizado.")
    },
    Route("POST", "api/messages/{id}/read", true) { b.receipt(me, p("id"), "read"); ok() },
    Route("POST", "api/messages/{id}/delivered", true) { b.receipt(me, p("id"), "delivered"); ok() },
    Route("GET", "api/messages/{id}", true) {
        val c = b.conversationFor(me.id, p("id"))
        val limit = (q("limit")?.toIntOrNull() ?: 50).coerceIn(1, 200)
        val marker = q("before")
        val before: Instant? = marker?.let { m -> b.messages[m]?.createdAt ?: runCatching { Instant.parse(m) }.getOrNull() ?: m.toLongOrNull()?.let { Instant.ofEpochMilli(it) } }
        b.visibleMessages(c, me.id).filter { before == null || it.createdAt.isBefore(before) }
            .sortedBy { it.createdAt }.takeLast(limit).map { b.messageJson(it, me.id) }
    },
    Route("POST", "api/messages", true) { created(b.messageJson(b.sendMessage(me, json, session!!.id), me.id)) },
    Route("PUT", "api/messages/{id}", true) {
        val m = b.messages[p("id")] ?: fail(404, "Mensagem não encontrada.")
        val c = b.conversationFor(me.id, m.conversationId)
        if (m.senderId != me.id || m.isDeleted) fail(403, "Só quem enviou pode editar esta mensagem.")
        m.content = json.s("content") ?: json.keySet().firstNotNullOfOrNull { json.s(it) } ?: fail(400, "Informe o novo conteúdo.")
        m.isEdited = true
        b.recipients(c, me.id).forEach { b.emit(it, "chat:message", mapOf("message" to b.socketMessageJson(m))) }
        b.messageJson(m, me.id)
    },
    Route("DELETE", "api/messages/{id}", true) { b.deleteMessage(me, p("id")); ok("Mensagem apagada.") },

    // ── Media ──
    Route("POST", "api/media/upload", true) { created(storeUpload(this)) },
    Route("GET", "media/{folder}/{name}", false) {
        val m = b.media["${p("folder")}/${p("name")}"] ?: fail(404, "Arquivo não encontrado.")
        MockResponse().setHeader("Content-Type", m.mimeType).setHeader("Cache-Control", "public, max-age=86400").setBody(Buffer().write(m.bytes))
    },

    // ── Statuses ──
    Route("POST", "api/status", true) {
        val content = json.s("content").orEmpty()
        if (content.isEmpty()) fail(400, "O status está vazio.")
        val s = StatusPost(newId(), me.id, json.s("contentType")?.ifBlank { null } ?: "text", content,
            json.s("caption")?.ifBlank { null }, json.s("backgroundColor")?.ifBlank { null }, now())
        b.statuses[s.id] = s
        b.announceStatus(s, "status:new")
        created(b.statusJson(s, me.id))
    },
    Route("GET", "api/status", true) {
        b.statuses.values.filter { it.expiresAt.isAfter(now()) && b.canSeeStatus(it, me.id) }
            // Oldest first: the app takes the last of a user's statuses as the latest and views them in order
            .sortedBy { it.createdAt }.map { b.statusJson(it, me.id) }
    },
    Route("POST", "api/status/{id}/view", true) { b.viewStatus(me, p("id")); ok() },
    Route("POST", "api/status/{id}/react", true) { b.reactStatus(me, p("id"), json.s("emoji").orEmpty()); ok() },
    Route("DELETE", "api/status/{id}", true) {
        val s = b.statuses[p("id")]?.takeIf { it.userId == me.id } ?: fail(404, "Status não encontrado.")
        b.announceStatus(s, "status:deleted")
        b.statuses.remove(s.id)
        ok("Status apagado.")
    },

    // ── Calls ──
    Route("GET", "api/calls/ice-servers", true) { mapOf("iceServers" to b.iceServers.map { mapOf("urls" to listOf(it)) }) },
    Route("GET", "api/calls/history", true) {
        b.calls.filter { it.endedAt != null && me.id in setOf(it.callerId, it.calleeId) && me.id !in it.hiddenFor }
            .sortedByDescending { it.startedAt }.map { b.callJson(it, me.id) }
    },
    Route("DELETE", "api/calls/history", true) { b.calls.forEach { if (me.id in setOf(it.callerId, it.calleeId)) it.hiddenFor.add(me.id) }; ok("Histórico apagado.") },
    Route("POST", "api/calls/ringing", true) { b.callRinging(me, json.s("callerId")); ok() },
    Route("POST", "api/calls/answer", true) { b.callAnswer(me, json.s("callerId"), json.s("sdp").orEmpty(), json.s("startedAt")?.toLongOrNull()); ok() },
    Route("POST", "api/calls/reject", true) { b.callReject(me, json.s("callerId"), json.s("reason") ?: "Chamada recusada"); ok() },

    // ── Versions ──
    Route("GET", "api/versions/check", false) {
        val client = q("versionCode")?.toIntOrNull() ?: headers["X-App-Version-Code"]?.toIntOrNull() ?: 0
        val v = b.versions
        val mandatory = v.minSupportedVersionCode > client
        mapOf("clientVersionCode" to client, "latestVersion" to v.latestVersion, "latestVersionCode" to v.latestVersionCode,
            "minSupportedVersionCode" to v.minSupportedVersionCode, "isUpdateAvailable" to (v.latestVersionCode > client),
            "isMandatory" to mandatory, "title" to if (mandatory) "Atualização Obrigatória" else "Atualização Disponível",
            "message" to v.message, "apkArm64Url" to v.apkUrl, "apkArmv7Url" to v.apkUrl, "apkUniversalUrl" to v.apkUrl,
            "downloadPortalUrl" to v.downloadPortalUrl)
    },
    Route("GET", "download", false) {
        MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
            .setBody("<html><body><h1>ValvaVo ${b.versions.latestVersion}</h1><p>Servidor local de testes: nenhum APK publicado.</p></body></html>")
    },
    // The APK a VersionSettings.apkUrl "/download/<name>.apk" names: filler bytes (no real package), sent at
    // a modest pace so that a download shows its progress and can be cancelled.
    Route("GET", "download/{file}", false) {
        if (!b.versions.apkUrl.endsWith("/download/${p("file")}")) fail(404, "Arquivo não encontrado.")
        MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().write(ByteArray(512 * 1024))).throttleBody(64 * 1024, 50, java.util.concurrent.TimeUnit.MILLISECONDS)
    },

    // ── Music search (stands in for the outside catalogue MusicCatalogService calls) ──
    Route("GET", "music/search", false) { musicSearch(this) },
    Route("GET", "music/preview/{file}", false) { musicPreview(p("file")) },
    Route("GET", "music/art/{id}/{file}", false) { musicArtwork(p("id"), p("file")) },
)
