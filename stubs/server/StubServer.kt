// Stand-in for the app's backend, for local runs and tests. Not part of the app.
//
// One port serves REST under `api/` (every endpoint of ApiService), the WebSocket at
// `/ws?token=...` (the messages WebSocketClient sends and handles), uploaded media at `media/`
// without auth, and the music search MusicCatalogService makes at `music/` (point
// `MusicCatalogService.searchBaseUrl` at `<base>music`). All state is in memory.
//
// In process: `val server = StubServer(); val url = server.start()` ... `server.shutdown()`.
// Standalone: main below (port from args[0], default 8080; bind host from args[1], default 127.0.0.1).
package stubserver

import com.google.gson.Gson
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

class StubServer(private val verbose: Boolean = false) {
    private val server = MockWebServer()
    private val backend = Backend()
    private val gson = Gson()

    /** The base URL once started, e.g. "http://127.0.0.1:8080/". */
    var baseUrl: String = ""
        private set

    /** The value for `MusicCatalogService.searchBaseUrl`. */
    val musicBaseUrl: String get() = baseUrl + "music"

    fun start(port: Int = 0, host: String = "127.0.0.1"): String {
        mockLogger.level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request).also {
                if (verbose) println("${request.method} ${request.requestUrl?.encodedPath} -> ${it.status.substringAfter(' ').substringBefore(' ')}")
            }
        }
        server.start(InetAddress.getByName(host), port)
        baseUrl = "http://$host:${server.port}/"
        return baseUrl
    }

    fun shutdown() = server.shutdown()

    /** Update notices: the new settings answer `api/versions/check`, and outdated open sockets get `system:version_status`. */
    fun publishVersion(settings: VersionSettings) = synchronized(backend) {
        backend.versions = settings
        backend.sockets.values.flatten().filter { it.versionCode < settings.latestVersionCode }.forEach {
            backend.reply(it, "system:version_status", backend.versionStatus(it.versionCode))
        }
    }

    /** The ICE server URLs `api/calls/ice-servers` hands out. */
    fun setIceServers(urls: List<String>) = synchronized(backend) { backend.iceServers = urls }

    private fun text(code: Int, message: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "text/plain; charset=utf-8").setBody(message)

    private fun handle(request: RecordedRequest): MockResponse {
        while (server.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit // the server keeps every request otherwise
        val url = request.requestUrl ?: return text(400, "Requisição inválida.")
        val method = request.method ?: "GET"
        val segs = url.pathSegments.filter { it.isNotEmpty() }
        if (segs == listOf("ws")) return upgrade(request)
        return try {
            synchronized(backend) {
                val req = Req(backend, method, url, request.headers, request.body)
                val route = routes.firstOrNull { r -> r.match(method, segs)?.also { req.params = it } != null }
                    ?: return text(404, "Rota não encontrada: $method ${url.encodedPath}")
                if (route.auth) {
                    val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
                    val session = backend.sessions[token] ?: return text(401, "Sessão inválida ou expirada. Faça login novamente.")
                    session.lastActive = now()
                    req.session = session
                }
                when (val out = route.handle(req)) {
                    is MockResponse -> out
                    is Pair<*, *> -> json(out.first as Int, out.second)
                    else -> json(200, out)
                }
            }
        } catch (e: ApiError) {
            text(e.code, e.message ?: "Erro.")
        } catch (e: Exception) {
            e.printStackTrace()
            text(500, "Erro interno do servidor: ${e.message}")
        }
    }

    private fun json(code: Int, body: Any?) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json; charset=utf-8").setBody(gson.toJson(body))

    private fun upgrade(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val session = synchronized(backend) { backend.sessions[url.queryParameter("token")] }
            ?: return text(401, "Token inválido.")
        if (!request.getHeader("Upgrade").equals("websocket", ignoreCase = true)) return text(400, "Esperado upgrade para WebSocket.")
        val versionCode = url.queryParameter("versionCode")?.toIntOrNull() ?: request.getHeader("X-App-Version-Code")?.toIntOrNull() ?: 0
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            private var conn: Conn? = null

            override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(backend) {
                if (backend.sessions[session.token] == null) { webSocket.close(4001, "Sessão encerrada"); return }
                conn = Conn(webSocket, session.userId, session.id, versionCode).also { backend.onConnect(it) }
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(backend) {
                conn?.let { runCatching { backend.onSocketText(it, text) }.onFailure { e -> e.printStackTrace() } }
                Unit
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                gone()
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone()
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone()

            private fun gone() = synchronized(backend) { conn?.let { backend.onDisconnect(it) }; Unit }
        })
    }

    companion object {
        // Held strongly so the level set above is not lost when the logger is collected.
        private val mockLogger: Logger = Logger.getLogger(MockWebServer::class.java.name)
    }
}

fun main(args: Array<String>) {
    val server = StubServer(verbose = true)
    val url = server.start(args.getOrNull(0)?.toIntOrNull() ?: 8080, args.getOrNull(1) ?: "127.0.0.1")
    Runtime.getRuntime().addShutdownHook(Thread { server.shutdown() })
    println("Servidor stand-in do ValvaVo em $url (WebSocket ${url.replace("http", "ws")}ws, busca de música ${server.musicBaseUrl})")
    Thread.currentThread().join()
}
