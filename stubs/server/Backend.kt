// Stand-in for the app's backend (local runs and tests): the shared in-memory state, the JSON
// views of it and the operations that REST and the WebSocket share (messages, receipts,
// presence, calls). Every entry point holds the Backend's lock.
package stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import okhttp3.WebSocket
import java.time.Instant

class ApiError(val code: Int, message: String) : Exception(message)
fun fail(code: Int, message: String): Nothing = throw ApiError(code, message)

/** One open socket of a signed-in session. */
class Conn(val ws: WebSocket, val userId: String, val sessionId: String, val versionCode: Int)

class Backend {
    val gson = Gson()
    val users = LinkedHashMap<String, User>()
    val sessions = LinkedHashMap<String, Session>() // token -> session
    val conversations = LinkedHashMap<String, Conversation>()
    val messages = LinkedHashMap<String, Message>()
    val statuses = LinkedHashMap<String, StatusPost>()
    val calls = ArrayList<CallRecord>()
    val activeCalls = HashMap<String, CallRecord>() // userId -> call in progress
    val media = HashMap<String, StoredMedia>()
    val virtualCodes = HashMap<String, Pair<String, Instant>>() // number -> (code, expiry)
    val sockets = LinkedHashMap<String, MutableList<Conn>>() // userId -> open sockets
    var versions = VersionSettings()
    var iceServers: List<String> = (System.getProperty("stub.iceServers") ?: "stun:stun.l.google.com:19302")
        .split(',').map { it.trim() }.filter { it.isNotEmpty() }

    fun user(id: String?): User = users[id] ?: fail(404, "Usuário não encontrado.")
    fun byUsername(name: String): User? = users.values.firstOrNull { it.username == name }
    fun blockedEitherWay(a: String, b: String) = users[a]?.blocked?.contains(b) == true || users[b]?.blocked?.contains(a) == true
    fun isOnline(userId: String) = !sockets[userId].isNullOrEmpty()

    fun newSession(user: User, deviceName: String?, ip: String): Session {
        val s = Session(newId(), user.id, randomToken(), randomToken(), deviceName?.takeIf { it.isNotBlank() } ?: "Aparelho Conectado", ip, now())
        sessions[s.token] = s
        return s
    }

    fun revokeSession(s: Session) {
        sessions.remove(s.token)
        sockets[s.userId]?.filter { it.sessionId == s.id }?.forEach { it.ws.close(4001, "Sessão encerrada"); onDisconnect(it) }
    }

    fun authResponse(user: User, session: Session) = mapOf(
        "user" to userJson(user, user.id),
        "tokens" to mapOf("accessToken" to session.token, "refreshToken" to session.refreshToken),
    )

    // ── JSON views ──

    fun lastSeenFor(owner: User, viewerId: String): Instant? = when {
        blockedEitherWay(owner.id, viewerId) -> null
        owner.id == viewerId -> owner.lastSeen
        owner.lastSeenVisibility == "nobody" -> null
        owner.lastSeenVisibility == "contacts" && viewerId !in owner.contacts -> null
        else -> owner.lastSeen
    }

    fun userJson(u: User, viewerId: String): Map<String, Any?> = mapOf(
        "id" to u.id, "username" to u.username, "displayName" to u.displayName, "avatarUrl" to u.avatarUrl,
        "publicKey" to null, "bio" to u.bio, "phoneNumber" to u.phoneNumber,
        "isOnline" to (isOnline(u.id) && !blockedEitherWay(u.id, viewerId)), "lastSeen" to iso(lastSeenFor(u, viewerId)),
    )

    fun contactJson(owner: User, c: User) = mapOf(
        "id" to c.id, "contactUserId" to c.id, "username" to c.username,
        "displayName" to (owner.contacts[c.id]?.takeIf { it.isNotBlank() } ?: c.displayName),
        "avatarUrl" to c.avatarUrl, "publicKey" to null, "bio" to c.bio,
    )

    /** A reader who turned read receipts off is shown to others as "delivered" only. */
    fun visibleReceipt(userId: String, status: String) =
        if (status == "read" && users[userId]?.readReceipts == false) "delivered" else status

    fun aggregateStatus(m: Message): String {
        val others = conversations[m.conversationId]?.members?.filter { it != m.senderId }.orEmpty()
        val seen = others.map { m.receipts[it]?.let { s -> visibleReceipt(it, s) } }
        return when {
            others.isNotEmpty() && seen.all { it == "read" } -> "read"
            others.isNotEmpty() && seen.all { it != null } -> "delivered"
            else -> "sent"
        }
    }

    fun messageJson(m: Message, viewerId: String) = mapOf(
        "id" to m.id, "conversationId" to m.conversationId, "senderId" to m.senderId, "content" to m.content,
        "iv" to m.iv, "messageType" to m.messageType,
        "status" to if (m.senderId == viewerId) aggregateStatus(m) else (m.receipts[viewerId] ?: "sent"),
        "replyToId" to m.replyToId, "isEdited" to m.isEdited, "isDeleted" to m.isDeleted, "createdAt" to iso(m.createdAt),
        "clientMessageId" to m.clientMessageId,
        "receipts" to m.receipts.map { (u, s) -> mapOf("userId" to u, "status" to visibleReceipt(u, s)) },
    )

    /** The snake_case shape WebSocketClient reads from `chat:message`. */
    fun socketMessageJson(m: Message) = mapOf(
        "id" to m.id, "conversation_id" to m.conversationId, "sender_id" to m.senderId, "content" to m.content,
        "iv" to m.iv, "message_type" to m.messageType, "reply_to_id" to m.replyToId, "is_edited" to m.isEdited,
        "is_deleted" to m.isDeleted, "is_view_once" to m.messageType.startsWith("view_once"),
        "view_once_opened" to false, "is_pinned" to false, "created_at" to iso(m.createdAt),
        "client_message_id" to m.clientMessageId,
    )

    fun visibleMessages(c: Conversation, viewerId: String): List<Message> {
        val from = c.clearedAt[viewerId]
        return messages.values.filter { it.conversationId == c.id && (from == null || it.createdAt.isAfter(from)) }
    }

    fun conversationJson(c: Conversation, viewerId: String): Map<String, Any?> {
        val visible = visibleMessages(c, viewerId)
        val last = visible.maxByOrNull { it.createdAt }
        val other = if (c.isGroup) null else users[c.members.firstOrNull { it != viewerId } ?: viewerId]
        return mapOf(
            "conversationId" to c.id, "isPinned" to false, "isArchived" to false, "isMuted" to false,
            "isGroup" to c.isGroup, "title" to c.title, "avatarUrl" to c.avatarUrl,
            "otherUser" to other?.let { userJson(it, viewerId) },
            "lastMessage" to last?.let { messageJson(it, viewerId) },
            "unreadCount" to visible.count { it.senderId != viewerId && !it.isDeleted && it.receipts[viewerId] != "read" },
            "updatedAt" to iso(last?.createdAt ?: c.createdAt),
            "adminOnlyMessage" to c.adminOnlyMessage, "adminOnlyEditInfo" to c.adminOnlyEditInfo,
            "adminOnlyAddMembers" to c.adminOnlyAddMembers,
        )
    }

    fun statusJson(s: StatusPost, viewerId: String): Map<String, Any?> {
        val author = user(s.userId)
        val mine = s.userId == viewerId
        fun who(id: String) = users[id]
        return mapOf(
            "id" to s.id, "user_id" to s.userId, "display_name" to author.displayName, "username" to author.username,
            "avatar_url" to author.avatarUrl, "content_type" to s.contentType, "content" to s.content,
            "caption" to s.caption, "background_color" to s.backgroundColor, "created_at" to iso(s.createdAt),
            "expires_at" to iso(s.expiresAt),
            "reactions" to (if (mine) s.reactions.entries else s.reactions.entries.filter { it.key == viewerId }).mapNotNull { (id, r) ->
                who(id)?.let { mapOf("userId" to id, "username" to it.username, "displayName" to it.displayName, "avatar" to (it.avatarUrl ?: ""), "reaction" to r.first, "time" to iso(r.second)) }
            },
            "views" to (if (mine) s.views.entries else emptySet()).mapNotNull { (id, t) ->
                who(id)?.let { mapOf("userId" to id, "username" to it.username, "displayName" to it.displayName, "avatar" to (it.avatarUrl ?: ""), "viewedAt" to iso(t)) }
            },
        )
    }

    fun callJson(c: CallRecord, viewerId: String) = mapOf(
        "id" to c.id, "callerId" to c.callerId, "calleeId" to c.calleeId, "isOutgoing" to (c.callerId == viewerId),
        "status" to c.status, "startedAt" to iso(c.startedAt), "endedAt" to iso(c.endedAt),
        "durationSeconds" to c.durationSeconds, "contact" to userJson(user(c.peerOf(viewerId)), viewerId),
    )

    // ── Socket output ──

    fun emit(userId: String, type: String, fields: Map<String, Any?>, exceptSession: String? = null) {
        val list = sockets[userId] ?: return
        val text = gson.toJson(LinkedHashMap<String, Any?>().apply { put("type", type); putAll(fields) })
        list.filter { it.sessionId != exceptSession }.forEach { it.ws.send(text) }
    }

    fun reply(conn: Conn, type: String, fields: Map<String, Any?>) =
        conn.ws.send(gson.toJson(LinkedHashMap<String, Any?>().apply { put("type", type); putAll(fields) }))

    /** Users who see this user's presence and statuses: conversation partners and whoever keeps them as a contact. */
    fun related(userId: String): Set<String> {
        val out = HashSet<String>()
        conversations.values.filter { userId in it.members }.forEach { out.addAll(it.members) }
        users.values.filter { userId in it.contacts }.forEach { out.add(it.id) }
        out.remove(userId)
        return out
    }

    fun presenceJson(u: User, viewerId: String): Map<String, Any?> {
        val online = isOnline(u.id) && !blockedEitherWay(u.id, viewerId)
        return mapOf("userId" to u.id, "status" to if (online) "online" else "offline",
            "timestamp" to if (online) null else iso(lastSeenFor(u, viewerId)))
    }

    fun broadcastPresence(u: User) = related(u.id).forEach { emit(it, "user:status", presenceJson(u, it)) }

    fun versionStatus(clientCode: Int) = mapOf(
        "isUpdateAvailable" to (versions.latestVersionCode > clientCode),
        "isMandatory" to (versions.minSupportedVersionCode > clientCode),
        "latestVersion" to versions.latestVersion, "latestVersionCode" to versions.latestVersionCode,
        "downloadUrl" to versions.apkUrl.ifBlank { versions.downloadPortalUrl },
        "message" to versions.message.ifBlank { "Uma nova versão do ValvaVo está disponível." },
    )

    fun onConnect(conn: Conn) {
        val first = sockets[conn.userId].isNullOrEmpty()
        sockets.getOrPut(conn.userId) { mutableListOf() }.add(conn)
        val me = user(conn.userId)
        reply(conn, "connection:ack", mapOf("userId" to me.id, "versionStatus" to versionStatus(conn.versionCode)))
        if (versions.minSupportedVersionCode > conn.versionCode) reply(conn, "version:incompatible", versionStatus(conn.versionCode))
        if (first) broadcastPresence(me)
        // Messages that arrived while every socket of this user was closed.
        messages.values.filter { m ->
            m.senderId != me.id && me.id !in m.pushedTo && m.receipts[me.id] == null && !m.isDeleted && !blockedEitherWay(m.senderId, me.id) &&
                conversations[m.conversationId]?.let { me.id in it.members && it.clearedAt[me.id]?.isBefore(m.createdAt) != false } == true
        }.sortedBy { it.createdAt }.forEach { m ->
            m.pushedTo.add(me.id)
            emit(me.id, "chat:message", mapOf("message" to socketMessageJson(m)))
        }
        // A call offered while this user was offline rings now, as a push would have made it.
        activeCalls[me.id]?.takeIf { it.calleeId == me.id && it.status == "ringing" }?.let { if (!expireRing(it)) emitIncoming(it) }
    }

    fun onDisconnect(conn: Conn) {
        val list = sockets[conn.userId] ?: return
        if (!list.remove(conn)) return
        if (list.isEmpty()) {
            sockets.remove(conn.userId)
            users[conn.userId]?.let { it.lastSeen = now(); broadcastPresence(it) }
        }
    }

    // ── Conversations and messages ──

    fun conversationFor(userId: String, id: String?): Conversation {
        val c = conversations[id] ?: fail(404, "Conversa não encontrada.")
        if (userId !in c.members) fail(403, "Você não participa desta conversa.")
        return c
    }

    fun directConversation(a: User, b: User): Conversation {
        conversations.values.firstOrNull { !it.isGroup && it.members == setOf(a.id, b.id) }?.let { it.hiddenFor.remove(a.id); return it }
        val c = Conversation(newId(), false, null, now())
        c.members.addAll(listOf(a.id, b.id))
        conversations[c.id] = c
        return c
    }

    fun recipients(c: Conversation, senderId: String) =
        c.members.filter { it != senderId && !blockedEitherWay(it, senderId) }

    /** Stores a message sent over the socket or REST and relays it; a repeat of a clientMessageId returns the first. */
    fun sendMessage(sender: User, body: JsonObject, sessionId: String): Message {
        val c = conversationFor(sender.id, body.s("conversationId"))
        val content = body.s("content") ?: ""
        if (content.isEmpty()) fail(400, "A mensagem está vazia.")
        if (c.isGroup && c.adminOnlyMessage && sender.id !in c.admins) fail(403, "Somente administradores podem enviar mensagens neste grupo.")
        if (!c.isGroup && c.members.any { it != sender.id && blockedEitherWay(it, sender.id) })
            fail(403, "Não é possível enviar mensagens para este contato.")
        val clientId = body.s("clientMessageId")
        if (clientId != null) messages.values.firstOrNull { it.senderId == sender.id && it.clientMessageId == clientId }?.let { return it }
        // The app keeps its own copy under the id it generated, so that id becomes the message's id.
        val m = Message(clientId?.takeIf { it !in messages } ?: newId(), c.id, sender.id, content, body.s("iv"), body.s("messageType") ?: "text",
            body.s("replyToId"), clientId, now())
        messages[m.id] = m
        c.hiddenFor.clear()
        val payload = mapOf("message" to socketMessageJson(m))
        recipients(c, sender.id).forEach { if (isOnline(it)) m.pushedTo.add(it); emit(it, "chat:message", payload) }
        emit(sender.id, "chat:message", payload, exceptSession = sessionId) // the sender's other devices
        return m
    }

    /** Records a delivered/read receipt by [reader] and tells the sender; read never goes back to delivered. */
    fun receipt(reader: User, messageId: String?, status: String, notify: Boolean = true): Boolean {
        val m = messages[messageId] ?: fail(404, "Mensagem não encontrada.")
        val c = conversationFor(reader.id, m.conversationId)
        if (m.senderId == reader.id || status !in setOf("delivered", "read")) return false
        val old = m.receipts[reader.id]
        if (old == "read" || old == status) return false
        m.receipts[reader.id] = status
        val shown = visibleReceipt(reader.id, status)
        if (notify && (old == null || shown == "read")) {
            emit(m.senderId, "chat:receipt", mapOf("messageId" to m.id, "conversationId" to c.id, "status" to shown, "userId" to reader.id))
        }
        return true
    }

    fun markConversationRead(reader: User, conversationId: String?) {
        val c = conversationFor(reader.id, conversationId)
        val changed = visibleMessages(c, reader.id).filter { it.senderId != reader.id && it.receipts[reader.id] != "read" }
        // With read receipts off only "delivered" receipts go out, one per message.
        changed.forEach { receipt(reader, it.id, "read", notify = !reader.readReceipts) }
        if (reader.readReceipts && changed.isNotEmpty()) {
            c.members.filter { it != reader.id }.forEach { emit(it, "chat:conversation_read", mapOf("conversationId" to c.id, "userId" to reader.id)) }
        }
    }

    fun deleteMessage(actor: User, messageId: String?) {
        val m = messages[messageId] ?: fail(404, "Mensagem não encontrada.")
        val c = conversationFor(actor.id, m.conversationId)
        if (m.senderId != actor.id && !(c.isGroup && actor.id in c.admins)) fail(403, "Só quem enviou pode apagar esta mensagem.")
        if (m.isDeleted) return
        m.isDeleted = true
        m.content = ""
        m.reactions.clear()
        c.members.filter { it != actor.id }.forEach { emit(it, "chat:deleted", mapOf("messageId" to m.id, "conversationId" to c.id, "userId" to actor.id)) }
    }

    fun clearConversation(actor: User, conversationId: String?) {
        val c = conversationFor(actor.id, conversationId)
        val ids = messages.values.filter { it.conversationId == c.id }.map { it.id }
        if (ids.isEmpty()) return
        ids.forEach { messages.remove(it) }
        c.members.filter { it != actor.id }.forEach { emit(it, "chat:cleared", mapOf("conversationId" to c.id, "userId" to actor.id)) }
    }

    fun react(actor: User, messageId: String?, emoji: String) {
        val m = messages[messageId] ?: fail(404, "Mensagem não encontrada.")
        val c = conversationFor(actor.id, m.conversationId)
        if (emoji.isBlank() || m.reactions[actor.id] == emoji) m.reactions.remove(actor.id) else m.reactions[actor.id] = emoji // the same emoji again takes it back
        val list = m.reactions.map { (u, e) -> mapOf("emoji" to e, "userId" to u, "username" to users[u]?.username) }
        recipients(c, actor.id).forEach {
            emit(it, "chat:reaction", mapOf("messageId" to m.id, "conversationId" to c.id, "userId" to actor.id,
                "username" to actor.username, "emoji" to emoji, "reactions" to gson.toJson(list)))
        }
    }

    /** Typing and recording indicators go to the other members of the conversation. */
    fun indicator(actor: User, type: String, flag: String, body: JsonObject) {
        val c = conversations[body.s("conversationId")]?.takeIf { actor.id in it.members } ?: return
        recipients(c, actor.id).forEach {
            emit(it, type, mapOf("conversationId" to c.id, "userId" to actor.id, "username" to actor.username,
                "displayName" to actor.displayName, flag to (body.b(flag) ?: false)))
        }
    }

    // ── Statuses ──

    fun canSeeStatus(s: StatusPost, viewerId: String) = s.userId == viewerId ||
        (s.expiresAt.isAfter(now()) && !blockedEitherWay(s.userId, viewerId) && viewerId in related(s.userId))

    fun statusFor(viewer: User, id: String?): StatusPost =
        statuses[id]?.takeIf { canSeeStatus(it, viewer.id) } ?: fail(404, "Status não encontrado.")

    fun viewStatus(viewer: User, id: String?) {
        val s = statusFor(viewer, id)
        if (s.userId == viewer.id || viewer.id in s.views) return
        s.views[viewer.id] = now()
        emit(s.userId, "status:view", mapOf("statusId" to s.id, "fromUserId" to viewer.id, "fromUsername" to viewer.username,
            "displayName" to viewer.displayName, "avatarUrl" to viewer.avatarUrl))
    }

    fun reactStatus(viewer: User, id: String?, emoji: String) {
        val s = statusFor(viewer, id)
        if (s.userId == viewer.id || emoji.isBlank()) return
        if (s.reactions[viewer.id]?.first == emoji) return
        s.reactions[viewer.id] = emoji to now()
        if (viewer.id !in s.views) s.views[viewer.id] = now()
        emit(s.userId, "status:reaction", mapOf("statusId" to s.id, "fromUserId" to viewer.id, "fromUsername" to viewer.username,
            "emoji" to emoji, "displayName" to viewer.displayName, "avatarUrl" to viewer.avatarUrl))
    }

    fun announceStatus(s: StatusPost, type: String) {
        (related(s.userId).filter { !blockedEitherWay(it, s.userId) } + s.userId).forEach {
            emit(it, type, mapOf("statusId" to s.id, "userId" to s.userId))
        }
    }

    // ── Calls ──

    fun emitIncoming(call: CallRecord) {
        val caller = user(call.callerId)
        emit(call.calleeId, "call:incoming", mapOf("callerId" to caller.id, "callerUsername" to caller.username,
            "callerDisplayName" to caller.displayName, "callerAvatarUrl" to caller.avatarUrl, "sdp" to call.offerSdp))
    }

    /** An offer nobody answered within a minute ends as missed. */
    fun expireRing(call: CallRecord): Boolean {
        if (call.status != "ringing" || call.startedAt.isAfter(now().minusSeconds(60))) return false
        endCall(call, "missed")
        return true
    }

    fun endCall(call: CallRecord, status: String, duration: Int = 0) {
        call.status = status
        call.durationSeconds = duration
        call.endedAt = now()
        listOf(call.callerId, call.calleeId).forEach { if (activeCalls[it] === call) activeCalls.remove(it) }
    }

    fun callOffer(caller: User, calleeId: String?, sdp: String) {
        val callee = users[calleeId]
        fun refuse(reason: String) = emit(caller.id, "call:rejected", mapOf("fromUserId" to (calleeId ?: ""), "reason" to reason))
        if (callee == null || callee.id == caller.id) return refuse("Usuário não encontrado")
        if (blockedEitherWay(caller.id, callee.id)) return refuse("Usuário indisponível")
        listOf(caller.id, callee.id).forEach { id -> activeCalls[id]?.let { expireRing(it) } }
        activeCalls[caller.id]?.let { current ->
            if (current.peerOf(caller.id) == callee.id && current.callerId == caller.id) {
                current.offerSdp = sdp
                if (isOnline(callee.id)) emitIncoming(current)
                return
            }
            endCall(current, if (current.answeredAt > 0) "completed" else "missed")
        }
        val call = CallRecord(newId(), caller.id, callee.id, now()).also { it.offerSdp = sdp }
        calls.add(call)
        if (activeCalls[callee.id] != null) {
            endCall(call, "missed")
            return refuse("Ocupado")
        }
        activeCalls[caller.id] = call
        activeCalls[callee.id] = call
        if (isOnline(callee.id)) emitIncoming(call) // else it rings when the callee connects
    }

    /** The call between [callee] and [callerId] that [callee] is answering, ringing or refusing. */
    fun incomingCall(callee: User, callerId: String?): CallRecord? =
        activeCalls[callee.id]?.takeIf { it.calleeId == callee.id && it.callerId == callerId }

    fun callRinging(callee: User, callerId: String?) {
        if (incomingCall(callee, callerId) != null) emit(callerId!!, "call:ringing", mapOf("fromUserId" to callee.id))
    }

    fun callAnswer(callee: User, callerId: String?, sdp: String, startedAt: Long?) {
        val call = incomingCall(callee, callerId) ?: return
        call.status = "answered"
        call.answeredAt = startedAt?.takeIf { it > 0 } ?: System.currentTimeMillis()
        emit(call.callerId, "call:answered", mapOf("calleeId" to callee.id, "sdp" to sdp, "startedAt" to call.answeredAt))
    }

    fun callReject(callee: User, callerId: String?, reason: String) {
        val call = incomingCall(callee, callerId) ?: return
        endCall(call, "rejected")
        emit(call.callerId, "call:rejected", mapOf("fromUserId" to callee.id, "reason" to reason))
    }

    fun callHangup(actor: User, targetId: String?, durationSeconds: Int?) {
        val call = activeCalls[actor.id]?.takeIf { it.peerOf(actor.id) == targetId }
        if (call != null) {
            val answered = call.answeredAt > 0
            val duration = durationSeconds ?: ((System.currentTimeMillis() - call.answeredAt) / 1000).toInt()
            endCall(call, if (answered) "completed" else "missed", if (answered) duration.coerceAtLeast(0) else 0)
        }
        if (targetId != null && users[targetId] != null) emit(targetId, "call:ended", mapOf("fromUserId" to actor.id, "durationSeconds" to (durationSeconds ?: 0)))
    }

    fun relayIce(actor: User, targetId: String?, candidate: JsonObject?) {
        if (targetId == null || candidate == null || blockedEitherWay(actor.id, targetId)) return
        emit(targetId, "call:ice_candidate", mapOf("fromUserId" to actor.id, "candidate" to candidate))
    }

    // ── Socket input ──

    fun onSocketText(conn: Conn, text: String) {
        val o = runCatching { gson.fromJson(text, JsonObject::class.java) }.getOrNull() ?: return
        val me = users[conn.userId] ?: return
        try {
            when (o.s("type")) {
                "chat:send" -> {
                    val m = sendMessage(me, o, conn.sessionId)
                    reply(conn, "chat:ack", mapOf("messageId" to m.id, "clientMessageId" to m.clientMessageId, "status" to "sent",
                        "conversationId" to m.conversationId, "createdAt" to iso(m.createdAt)))
                }
                "chat:receipt" -> receipt(me, o.s("messageId"), o.s("status") ?: "")
                "chat:typing" -> indicator(me, "chat:typing", "isTyping", o)
                "chat:recording_audio" -> indicator(me, "chat:recording_audio", "isRecording", o)
                "chat:delete" -> deleteMessage(me, o.s("messageId"))
                "chat:reaction" -> react(me, o.s("messageId"), o.s("emoji") ?: "")
                "chat:clear" -> clearConversation(me, o.s("conversationId"))
                "status:view" -> viewStatus(me, o.s("statusId"))
                "status:reaction" -> reactStatus(me, o.s("statusId"), o.s("emoji") ?: "")
                "user:query_status" -> users[o.s("targetUserId")]?.let { reply(conn, "user:status", presenceJson(it, me.id)) }
                "call:offer" -> callOffer(me, o.s("calleeId"), o.s("sdp") ?: "")
                "call:ringing" -> callRinging(me, o.s("callerId"))
                "call:answer" -> callAnswer(me, o.s("callerId"), o.s("sdp") ?: "", o.s("startedAt")?.toLongOrNull())
                "call:reject" -> callReject(me, o.s("callerId"), o.s("reason") ?: "Chamada recusada")
                "call:ice_candidate" -> relayIce(me, o.s("targetUserId"), o.get("candidate")?.takeIf { it.isJsonObject }?.asJsonObject)
                "call:hangup" -> callHangup(me, o.s("targetUserId"), o.s("durationSeconds")?.toDoubleOrNull()?.toInt())
            }
        } catch (e: ApiError) {
            if (o.s("type") == "chat:send") {
                reply(conn, "chat:error", mapOf("code" to if (e.code == 403) "FORBIDDEN" else "ERROR",
                    "message" to e.message, "clientMessageId" to o.s("clientMessageId")))
            }
        }
    }
}

fun JsonObject.s(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString
fun JsonObject.b(key: String): Boolean? = get(key)?.takeIf { it.isJsonPrimitive }?.asJsonPrimitive?.let {
    if (it.isBoolean) it.asBoolean else it.asString.toBooleanStrictOrNull()
}
