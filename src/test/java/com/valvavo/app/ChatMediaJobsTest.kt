/*
 * Exercises the chat's media features end to end under Robolectric, with the backend rule wrapped
 * around an empty compose rule. Each test logs the app user in and has a peer write first. It then
 * either launches MainActivity and taps through the compose UI, or calls the chat's top-level send
 * and load functions and ChatViewModel directly. Outgoing media are checked from the peer's side:
 * the test reads its next chat:message event and downloads the content URL over plain OkHttp.
 * Incoming media are pushed by the peer as an upload followed by a chat:send. Picked files come
 * from the PickedFiles provider, registered before each test and filled by picked().
 */
package com.valvavo.app

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.media.AudioPlayerHelper
import com.valvavo.app.media.AudioRecorderHelper
import com.valvavo.app.ui.chat.ChatRecordingCancelAction
import com.valvavo.app.ui.chat.ChatRecordingStopAction
import com.valvavo.app.ui.chat.ChatViewModel
import com.valvavo.app.ui.chat.StartRecordingAction
import com.valvavo.app.ui.chat.loadVideoNoteFile
import com.valvavo.app.ui.chat.saveChatWallpaper
import com.valvavo.app.ui.chat.sendPickedAudio
import com.valvavo.app.ui.chat.sendPickedFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.time.Duration
import java.util.Base64
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource

/** Issue 5 jobs C1–C9 and the media limits, through ChatScreen's fragments and ChatViewModel against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // C1 hangs when it runs after the recordings of C2/C3
class ChatMediaJobsTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()

    /**
     * RuleChain makes the backend the outer rule. The server is therefore up before the compose
     * rule starts and stays up until the compose rule has finished.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * A getter, so it is read on every access rather than captured once when the test class is
     * built.
     */
    private val app get() = ValvaVoApp.instance
    private val http = OkHttpClient()
    /**
     * Runs a suspending DAO call on the database, blocking the calling thread until it returns.
     */
    private fun <T> db(query: suspend AppDatabase.() -> T): T = runBlocking { app.database.query() }
    /**
     * Unlike onNodeWithText, these helpers return false instead of failing when nothing matches,
     * and they accept several matches. shown matches substrings, so "Online" is found inside a
     * longer label.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun described(text: String) = compose.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Throws a compose timeout if the text is still absent after 20 seconds.
     */
    private fun waitShown(text: String) = compose.waitUntil(20_000) { shown(text) }
    private fun waitDescribed(text: String) = compose.waitUntil(20_000) { described(text) }

    /** Coroutines the tests start on the main thread (recording loops), cancelled after each test. */
    private val mainScope = CoroutineScope(Dispatchers.Main + Job())

    /**
     * Stops recording loops still ticking on the main thread so they cannot write into the next
     * test's state.
     */
    @After fun stopLoops() = mainScope.cancel()

    @Before fun files() {
        // Registers the provider under AUTH for this test's environment. The clipboard is emptied
        // so a clip left by an earlier test cannot raise the paste banner.
        Robolectric.setupContentProvider(PickedFiles::class.java, PickedFiles.AUTH)
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).clearPrimaryClip()
    }

    /** A picture file the pickers hand out as content://…/name. */
    private fun picked(name: String, bytes: ByteArray = jpeg(), reportedSize: Long? = null): Uri {
        // The cache file carries a "picked_" prefix, while the provider's key is the bare name
        // that ends the URI. reportedSize, when given, replaces the SIZE column, so a one-byte
        // file can claim to be over 8 MB.
        val f = File(app.cacheDir, "picked_$name").apply { writeBytes(bytes) }
        PickedFiles.files[name] = f to reportedSize
        // The shadow resolver also serves openInputStream on this URI straight from the file, next
        // to the provider's openFile.
        return Uri.parse("content://${PickedFiles.AUTH}/$name").also { uri ->
            shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { f.inputStream() }
        }
    }

    /**
     * A 64×48 solid red bitmap encoded as JPEG at quality 90, so the code that decodes pictures
     * gets a real image.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    /**
     * A blocking GET returning the whole body; the body is assumed present.
     */
    private fun fetch(url: String): ByteArray = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /** The peer uploads bytes as the app does and sends them as a message of [type]. */
    private fun peerSendsMedia(peer: Peer, conv: String, bytes: ByteArray, type: String, iv: String?) {
        // The "file" part carries the bytes and the "folder" field is "files". The JSON answer's
        // "url" becomes the message content.
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("file", "m.bin", bytes.toRequestBody("application/octet-stream".toMediaType()))
            .addFormDataPart("folder", "files").build()
        val url = http.newCall(Request.Builder().url(backend.url + "api/media/upload").header("Authorization", "Bearer ${peer.token}").post(body).build())
            .execute().use { JsonParser.parseString(it.body!!.string()).asJsonObject.get("url").asString }
        // nanoTime keeps each peer message's clientMessageId distinct. iv carries the type's
        // metadata, for example "video_note|2500|", or null.
        peer.emit("chat:send", mapOf("conversationId" to conv, "content" to url, "messageType" to type, "iv" to iv, "clientMessageId" to "peer-${System.nanoTime()}"))
        // Waiting for the ack means the server has accepted the message before the test looks in
        // the app's database.
        peer.next("chat:ack")
    }

    /**
     * Polls until an incoming (not isSent) message of the type is stored, then reads the list
     * again and returns the last such message in DAO order.
     */
    private fun received(conv: String, type: String) = TestBackend.waitFor {
        db { messageDao().getMessagesForConversation(conv) }.any { it.messageType == type && !it.isSent }
    }.let { db { messageDao().getMessagesForConversation(conv) }.last { it.messageType == type && !it.isSent } }

    /**
     * The event wraps a "message" object whose fields use snake_case names such as message_type.
     */
    private fun nextMessage(peer: Peer): JsonObject = peer.next("chat:message").getAsJsonObject("message")

    /** ana logged in, caio wrote to her; returns caio and the conversation. */
    private fun caioWrites(): Pair<Peer, String> {
        // The peer opens a direct conversation with the app user and sends "Oi", so the
        // conversation exists with one incoming message before any chat is opened.
        val anaId = backend.loginApp("ana")
        val caio = backend.peer("caio")
        val conv = caio.directConversation(anaId)
        caio.send(conv, "Oi")
        caio.next("chat:ack")
        return caio to conv
    }

    private fun chatWith(conv: String, peer: Peer): ChatViewModel {
        // The socket must be connected before the view model selects the conversation. The
        // ChatViewModel is built directly, outside any ViewModelProvider.
        app.connectionManager.connect()
        TestBackend.waitFor { app.connectionManager.isConnected.value }
        return ChatViewModel().also { it.selectConversation(conv, peer.id) }
    }

    /** Launches the app, opens the chat with Caio and hands [body] the activity. */
    private fun inChat(body: (Activity) -> Unit) = ActivityScenario.launch(MainActivity::class.java).use { scenario ->
        lateinit var act: Activity
        // onActivity runs on the main thread and only captures the activity for later use.
        scenario.onActivity { act = it }
        waitShown("Caio")
        // The chat asks for the contact's presence once, on opening: the socket has to be up by then
        TestBackend.waitFor { app.connectionManager.isConnected.value }
        // The first "Caio" node is taken, which is the conversation row on the home list.
        compose.onAllNodesWithText("Caio")[0].performClick()
        // The body starts only after "Online" is shown, that is, after the presence request has
        // been answered.
        waitShown("Online")
        body(act)
    }

    /** Answers the picker the app started, as Android does: an Intent result with the content URI. */
    private fun answerPicker(act: Activity, uri: Uri) {
        // The picker is started asynchronously after the click, so the test polls. peek leaves the
        // request queued, and the next line consumes it so it is answered only once.
        TestBackend.waitFor { shadowOf(act).peekNextStartedActivityForResult() != null }
        val started = shadowOf(act).nextStartedActivityForResult
        // Delivers RESULT_OK with the URI as the result's data, as a system picker would.
        shadowOf(act).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * The photo is only checked for non-empty content. The document must come back byte for byte,
     * as a "file" message whose iv begins with the file name and "|".
     */
    @Test fun c1AttachSheetSendsPhotoAndDocument() {
        val (caio, _) = caioWrites()
        inChat { act ->
            compose.onNodeWithContentDescription("Anexar Arquivo").performClick()
            compose.onNodeWithText("Foto").performClick()
            answerPicker(act, picked("praia.jpg"))
            val photo = nextMessage(caio)
            assertEquals("image", photo.get("message_type").asString)
            assertTrue(fetch(photo.get("content").asString).isNotEmpty())

            val pdf = "%PDF-1.4 nota".toByteArray()
            compose.onNodeWithContentDescription("Anexar Arquivo").performClick()
            compose.onNodeWithText("Documento").performClick()
            answerPicker(act, picked("nota.pdf", pdf))
            val doc = nextMessage(caio)
            assertEquals("file", doc.get("message_type").asString)
            assertTrue(doc.get("iv").asString.startsWith("nota.pdf|"))
            assertArrayEquals(pdf, fetch(doc.get("content").asString))
        }
    }

    /**
     * The reported size is 8 × 1024 × 1024 + 1 = 8,388,609 bytes while the file holds one byte, so
     * the refusal rests on the SIZE column alone. Nothing may be stored as sent.
     */
    @Test fun fileOver8MbIsRefusedWithAToast() {
        val (caio, conv) = caioWrites()
        val vm = chatWith(conv, caio)
        mainScope.sendPickedFile(app, picked("grande.zip", "x".toByteArray(), 8L * 1024 * 1024 + 1), vm, conv, caio.id)
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("O arquivo deve ter no máximo 8MB para envio rápido", ShadowToast.getTextOfLatestToast())
        assertTrue(db { messageDao().getMessagesForConversation(conv) }.none { it.isSent })
    }

    /**
     * Here the reported size is 9 × 1024 × 1024 = 9,437,184 bytes, one byte of content. The audio
     * path gives its own toast text.
     */
    @Test fun audioOver8MbIsRefusedWithAToast() {
        val (caio, conv) = caioWrites()
        val vm = chatWith(conv, caio)
        mainScope.sendPickedAudio(app, picked("longo.mp3", "x".toByteArray(), 9L * 1024 * 1024), vm, conv, caio.id)
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("O áudio deve ter no máximo 8MB", ShadowToast.getTextOfLatestToast())
        assertTrue(db { messageDao().getMessagesForConversation(conv) }.none { it.isSent })
    }

    /**
     * Wires the chat screen's start, stop and cancel actions to one recorder helper and its own
     * state holders, so recordings run without the UI. The scope is the test's mainScope.
     */
    private class Recording(val vm: ChatViewModel, val peer: Peer, val conv: String, val scope: CoroutineScope) {
        val helper = AudioRecorderHelper(ValvaVoApp.instance)
        val amps = mutableStateListOf<Int>()
        val seconds = mutableIntStateOf(0)
        val isRecording = mutableStateOf(false)
        val job = mutableStateOf<Job?>(null)
        fun start() = StartRecordingAction(helper, vm, peer.id, amps, scope, ValvaVoApp.instance, isRecording, seconds, job)()
        /** The microphone's bytes, written where the recorder writes. */
        fun output() = AudioRecorderHelper::class.java.getDeclaredField("currentOutputFile").apply { isAccessible = true }.get(helper) as File
        /**
         * Overwrites the recorder's output file, so the sent audio is exactly these bytes.
         */
        fun speak(bytes: ByteArray) = output().writeBytes(bytes)
        fun stop() = ChatRecordingStopAction(vm, peer.id, helper, amps, scope, job, seconds, isRecording, conv)()
        fun cancel() = ChatRecordingCancelAction(helper, vm, peer.id, amps, ValvaVoApp.instance, job, isRecording, seconds)()
    }

    /**
     * Records, sends and plays one voice note. It then starts a second recording and cancels it,
     * which must delete its file and leave exactly one audio message.
     */
    @Test fun c2VoiceNoteRecordedSentPlayedAndCancelled() {
        val (caio, conv) = caioWrites()
        val rec = Recording(chatWith(conv, caio), caio, conv, mainScope)
        rec.start()
        assertTrue(rec.isRecording.value)
        // 3000 bytes cycling through 0..250, so the content comparison after upload can catch
        // reordering.
        val voice = ByteArray(3000) { (it % 251).toByte() }
        rec.speak(voice)
        // Advances the main looper by 2050 ms of virtual time so the recording's timer runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2050))
        assertTrue(rec.seconds.intValue in 1..2) // seconds, not 100 ms ticks
        rec.stop()
        assertFalse(rec.isRecording.value)
        val msg = nextMessage(caio)
        assertEquals("audio", msg.get("message_type").asString)
        assertArrayEquals(voice, fetch(msg.get("content").asString))
        // Only the count of comma-separated values in iv is checked: 28.
        assertEquals(28, msg.get("iv").asString.split(",").size)

        val sent = db { messageDao().getMessagesForConversation(conv) }.single { it.messageType == "audio" }
        // Registers a 2000 ms duration for the stored path. Without an entry the shadow player has
        // no media for that source and cannot prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(sent.content), ShadowMediaPlayer.MediaInfo(2000, 0))
        val player = AudioPlayerHelper(app)
        player.playAudio(sent.id, sent.content)
        TestBackend.waitFor { player.isPlaying.value }
        player.stop()

        rec.start()
        rec.speak(voice)
        val file = rec.output()
        rec.cancel()
        assertFalse(rec.isRecording.value || file.exists())
        assertEquals("Gravação cancelada", ShadowToast.getTextOfLatestToast())
        // The pause gives any work the cancel started time to reach the database before the count
        // of audio messages is checked.
        Thread.sleep(300)
        TestBackend.waitFor { true }
        assertEquals(1, db { messageDao().getMessagesForConversation(conv) }.count { it.messageType == "audio" })
    }

    /**
     * Every MediaPlayer created for a note that fails must end in END (released), and the helper
     * must fall back to no playing message.
     */
    @Test fun voiceNotePlayerReleasesEveryNoteThatFails() {
        val players = mutableListOf<MediaPlayer>()
        // The listener collects every player the helper creates. The provider gives any source 3 s
        // of media, so any source that gets as far as the player can prepare.
        ShadowMediaPlayer.setCreateListener { created, _ -> players += created }
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        val player = AudioPlayerHelper(app)
        fun idle() = !player.isPlaying.value && player.playingMessageId.value == null
        fun released() = players.all { shadowOf(it).state == ShadowMediaPlayer.State.END }
        // Base64 of the bytes 0..63, an inline note that needs no download.
        val audio = Base64.getEncoder().encodeToString(ByteArray(64) { it.toByte() })

        // Neither a file, a URL nor base64: the note does not stay pending
        player.playAudio("invalida", "%%%")
        // The invalid note still creates one player before the helper returns to idle.
        TestBackend.waitFor { players.size == 1 && idle() }
        // A corrupt file: setDataSource throws
        val corrupt = File(app.cacheDir, "corrompido.m4a").apply { writeBytes(ByteArray(16)) }
        // Makes setDataSource throw this IOException for the corrupt path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(corrupt.absolutePath), IOException("corrompido"))
        player.playAudio("corrompida", corrupt.absolutePath)
        TestBackend.waitFor { players.size == 2 && idle() }
        assertTrue(released())

        // An error while playing stops the helper, not only the player
        player.playAudio("boa", audio)
        TestBackend.waitFor { player.isPlaying.value }
        // Fires the playing player's error listener as a playback error would.
        shadowOf(players.last()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
        assertTrue(idle() && released())

        // A download still running when another note starts never plays over it
        val server = MockWebServer().apply { start() }
        // 4096 bytes sent 1024 at a time every 250 ms, so the download takes about a second.
        server.enqueue(MockResponse().setBody(Buffer().write(ByteArray(4096))).throttleBody(1024, 250, TimeUnit.MILLISECONDS))
        player.playAudio("lenta", server.url("/lenta.m4a").toString())
        // Blocks until the app's request reaches the server, so "outra" starts while the slow
        // download is still running.
        server.takeRequest()
        player.playAudio("outra", audio)
        // Waits until the slow file is fully written. The pause and idle then let anything the
        // finished download posts run before the test checks that "outra" still plays and that
        // only one player is unreleased.
        TestBackend.waitFor { player.isPlaying.value && File(app.cacheDir, "audio_msg_lenta.m4a").length() == 4096L }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("outra", player.playingMessageId.value)
        assertEquals(1, players.count { shadowOf(it).state != ShadowMediaPlayer.State.END })

        // A download cut midway leaves no partial copy behind (it streams instead)
        server.enqueue(MockResponse().setChunkedBody(Buffer().write(ByteArray(64 * 1024)), 1024).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        player.playAudio("cortada", server.url("/cortada.m4a").toString())
        TestBackend.waitFor { player.isPlaying.value && player.playingMessageId.value == "cortada" }
        assertFalse(File(app.cacheDir, "audio_msg_cortada.m4a").exists())
        player.stop()
        assertTrue(released())
        server.shutdown()
    }

    /**
     * No bytes are written between start and stop, so the recording must not become an audio
     * message.
     */
    @Test fun recordingWithNoSoundIsDiscarded() {
        val (caio, conv) = caioWrites()
        val rec = Recording(chatWith(conv, caio), caio, conv, mainScope)
        rec.start()
        rec.stop()
        assertFalse(rec.isRecording.value)
        // The pause lets any send the stop started reach the database before the test checks that
        // none arrived.
        Thread.sleep(300)
        TestBackend.waitFor { true }
        assertTrue(db { messageDao().getMessagesForConversation(conv) }.none { it.messageType == "audio" })
    }

    /**
     * The app's own video note must reach the peer byte for byte. The peer's reply, with iv
     * "video_note|2500|", must load through loadVideoNoteFile into a file holding exactly the
     * reply.
     */
    @Test fun c3VideoNoteSentAndReceivedPlays() {
        val (caio, conv) = caioWrites()
        val vm = chatWith(conv, caio)
        val clip = ByteArray(4000) { (it % 97).toByte() }
        vm.sendVideoNote(conv, File(app.cacheDir, "vn.mp4").apply { writeBytes(clip) }, caio.id)
        val msg = nextMessage(caio)
        assertEquals("video_note", msg.get("message_type").asString)
        assertArrayEquals(clip, fetch(msg.get("content").asString))

        val reply = ByteArray(2500) { (it % 13).toByte() }
        peerSendsMedia(caio, conv, reply, "video_note", "video_note|${reply.size}|")
        val got = received(conv, "video_note")
        val video = mutableStateOf<File?>(null)
        // loadVideoNoteFile does file work, so it runs on Dispatchers.IO. The test polls the state
        // it fills.
        CoroutineScope(Dispatchers.IO).launch { loadVideoNoteFile(got, app, video) }
        TestBackend.waitFor { video.value != null }
        assertArrayEquals(reply, video.value!!.readBytes())

        // Two notes whose ids begin alike each keep their own cache file
        val first = mutableStateOf<File?>(null)
        val second = mutableStateOf<File?>(null)
        // NO_WRAP keeps the base64 on one line inside the data URI.
        val b64 = { bytes: ByteArray -> "data:video/mp4;base64," + android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP) }
        CoroutineScope(Dispatchers.IO).launch {
            // Both loads run one after the other in one coroutine, so once second is set, first is
            // done too. first must still hold clip, not the reply written for the "-b" id.
            loadVideoNoteFile(got.copy(id = "${got.id}-a", content = b64(clip)), app, first)
            loadVideoNoteFile(got.copy(id = "${got.id}-b", content = b64(reply)), app, second)
        }
        TestBackend.waitFor { second.value != null }
        assertArrayEquals(clip, first.value!!.readBytes())
    }

    /**
     * The bubble player for a received note must loop while shown and reach END once the chat is
     * left with "Voltar".
     */
    @Test fun c3VideoNoteBubbleLoopsUntilTheChatCloses() {
        val (caio, conv) = caioWrites()
        val note = ByteArray(2500) { (it % 13).toByte() }
        peerSendsMedia(caio, conv, note, "video_note", "video_note|${note.size}|")
        // The received message's stored content is the data source the bubble's player is expected
        // to use.
        val file = DataSource.toDataSource(received(conv, "video_note").content)
        ShadowMediaPlayer.addMediaInfo(file, ShadowMediaPlayer.MediaInfo(3000, 0))
        val players = mutableListOf<MediaPlayer>()
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        inChat {
            TestBackend.waitFor { players.any { shadowOf(it).dataSource == file && shadowOf(it).state == ShadowMediaPlayer.State.STARTED } }
            val bubble = players.single { shadowOf(it).dataSource == file }
            assertTrue(bubble.isLooping)
            compose.onNodeWithContentDescription("Voltar").performClick()
            compose.waitUntil(10_000) { shadowOf(bubble).state == ShadowMediaPlayer.State.END }
        }
    }

    /**
     * Goes from the camera screen to the gallery, rotates, captions and taps "1". The result must
     * be a view_once_image whose iv joins the caption and "view_once:true".
     */
    @Test fun c4CameraGalleryPhotoRotatedWithCaptionAndViewOnce() {
        val (caio, _) = caioWrites()
        // Camera and microphone permissions are granted up front so the camera screen opens
        // without a permission request.
        shadowOf(app as Application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        inChat { act ->
            compose.onNodeWithContentDescription("Câmera").performClick()
            waitDescribed("Galeria")
            compose.onNodeWithContentDescription("Galeria").performClick()
            answerPicker(act, picked("foto.jpg"))
            waitDescribed("Girar 90°")
            compose.onNodeWithContentDescription("Girar 90°").performClick()
            compose.onNode(hasSetTextAction()).performTextInput("Olha isso")
            compose.onNodeWithText("1").performClick()
            compose.onNodeWithContentDescription("Enviar").performClick()
            val msg = nextMessage(caio)
            assertEquals("view_once_image", msg.get("message_type").asString)
            assertEquals("Olha isso|view_once:true", msg.get("iv").asString)
            assertTrue(fetch(msg.get("content").asString).isNotEmpty())
        }
    }

    /**
     * A received view-once picture has a local file until it is opened once. After closing it, the
     * bubble reads "👁 Aberta", the file is deleted, and tapping again opens no viewer.
     */
    @Test fun c5ViewOnceMediaOpensOnce() {
        val (caio, conv) = caioWrites()
        peerSendsMedia(caio, conv, jpeg(), "view_once_image", "|view_once:true")
        inChat {
            waitShown("toque para abrir uma vez")
            val local = File(db { messageDao().getMessagesForConversation(conv) }.single { it.messageType == "view_once_image" }.content)
            assertTrue(local.exists())
            compose.onNodeWithText("toque para abrir uma vez", substring = true).performClick()
            waitDescribed("Visualização única")
            compose.onNodeWithContentDescription("Fechar").performClick()
            waitShown("👁 Aberta")
            TestBackend.waitFor { !local.exists() }
            compose.onNodeWithText("👁 Aberta").performClick()
            compose.waitForIdle()
            assertFalse(described("Visualização única"))
        }
    }

    /**
     * A depth-first search of the view tree for the first EditText. The tests read the composer's
     * text from that View, not from compose semantics.
     */
    private fun findEdit(v: View): EditText? =
        v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEdit(g.getChildAt(it)) } }

    /**
     * Two emojis typed and one erased must leave "😀". Creating a sticker from a gallery picture
     * must send a sticker and store exactly one file under filesDir/stickers.
     */
    @Test fun c6EmojiBackspaceAndStickerFromGalleryImage() {
        val (caio, _) = caioWrites()
        inChat { act ->
            compose.onNodeWithContentDescription("Emojis e Figurinhas").performClick()
            compose.onAllNodesWithText("😀")[0].performClick()
            compose.onAllNodesWithText("😂")[0].performClick()
            compose.waitUntil(5_000) { findEdit(act.window.decorView)?.text?.toString() == "😀😂" }
            compose.onNodeWithContentDescription("Apagar").performClick()
            compose.waitUntil(5_000) { findEdit(act.window.decorView)?.text?.toString() == "😀" }
            compose.onNodeWithText("Figurinhas").performClick()
            compose.onNodeWithText("Criar").performClick()
            answerPicker(act, picked("gato.jpg"))
            val msg = nextMessage(caio)
            assertEquals("sticker", msg.get("message_type").asString)
            assertTrue(fetch(msg.get("content").asString).isNotEmpty())
            assertEquals(1, File(app.filesDir, "stickers").listFiles()!!.size)
        }
    }

    /**
     * Counts the GIF results on screen by content description.
     */
    private fun gifs() = compose.onAllNodesWithContentDescription("GIF").fetchSemanticsNodes().size

    /**
     * "nada disso" must empty the grid, clearing must restore the full count, and "kkk" must leave
     * one GIF. Its bytes must reach the peer unchanged from the gif_risada raw resource.
     */
    @Test fun c6GifSearchedAndSentAsSticker() {
        val (caio, _) = caioWrites()
        inChat {
            compose.onNodeWithContentDescription("Emojis e Figurinhas").performClick()
            compose.onNodeWithText("GIFs").performClick()
            val all = gifs()
            compose.onNode(hasSetTextAction()).performTextInput("nada disso")
            compose.waitUntil(5_000) { gifs() == 0 }
            compose.onNodeWithContentDescription("Limpar busca").performClick()
            compose.waitUntil(5_000) { gifs() == all }
            compose.onNode(hasSetTextAction()).performTextInput("kkk")
            compose.waitUntil(5_000) { gifs() == 1 }
            compose.onNodeWithContentDescription("GIF").performClick()
            val msg = nextMessage(caio)
            assertEquals("sticker", msg.get("message_type").asString)
            assertArrayEquals(app.resources.openRawResource(R.drawable.gif_risada).readBytes(), fetch(msg.get("content").asString))
            waitDescribed("📑 Figurinha")
        }
    }

    /**
     * The clip holds the picked URI under an image/jpeg description. The banner must appear,
     * "Colar" must send an image, and the banner must then disappear.
     */
    @Test fun c7ClipboardImageIsPastedAndSent() {
        val (caio, _) = caioWrites()
        val uri = picked("copiada.jpg")
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
            .setPrimaryClip(ClipData(ClipDescription("img", arrayOf("image/jpeg")), ClipData.Item(uri)))
        inChat {
            waitShown("Imagem na Área de Transferência")
            compose.onNodeWithText("Colar").performClick()
            val msg = nextMessage(caio)
            assertEquals("image", msg.get("message_type").asString)
            assertTrue(fetch(msg.get("content").asString).isNotEmpty())
            assertFalse(shown("Imagem na Área de Transferência"))
        }
    }

    /**
     * Opens a received photo and a received video in their full-screen viewers. "Abrir com" on the
     * photo must start ACTION_VIEW typed image/jpeg, and the video viewer must show a play or
     * pause control.
     */
    @Test fun c8FullscreenImageAndVideoViewers() {
        val (caio, conv) = caioWrites()
        peerSendsMedia(caio, conv, jpeg(), "image", null)
        peerSendsMedia(caio, conv, ByteArray(2000) { 7 }, "video", "clipe.mp4|2000|")
        inChat { act ->
            compose.waitUntil(10_000) { described("📷 Foto") }
            compose.onNodeWithContentDescription("📷 Foto").performClick()
            waitDescribed("Girar")
            compose.onNodeWithContentDescription("Abrir com").performClick()
            val opened = shadowOf(act).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("image/jpeg", opened.type)
            compose.onNodeWithContentDescription("Fechar").performClick()
            waitShown("🎥 Vídeo")
            compose.onNodeWithText("🎥 Vídeo").performClick()
            waitDescribed("Abrir com")
            assertTrue(described("Tocar") || described("Pausar"))
        }
    }

    @Test fun c9WallpaperPatternAndPhoto() {
        val (caio, conv) = caioWrites()
        inChat {
            // The ⋮ options button: the rightmost long-clickable button of the top bar.
            val longClick = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
            // Among the long-clickable nodes, the smallest top picks the top bar and the largest
            // right edge within it picks the options button. Both queries use the same matcher, so
            // the index is valid for the second one.
            val nodes = compose.onAllNodes(longClick).fetchSemanticsNodes()
            val top = nodes.minOf { it.boundsInRoot.top }
            val options = nodes.indices.filter { nodes[it].boundsInRoot.top == top }.maxBy { nodes[it].boundsInRoot.right }
            compose.onAllNodes(longClick)[options].performClick()
            compose.onNodeWithText("🖼 Papel de parede").performClick()
            compose.onNodeWithText("Doodles Clássicos").performClick()
            // The chosen pattern is stored per conversation as "pattern:doodle".
            assertEquals("pattern:doodle", app.preferencesManager.getChatWallpaper(conv))
        }
        val photo = jpeg()
        val current = mutableStateOf<String?>(null)
        // Called directly after the activity has closed. The state receives the saved file's path,
        // which must equal the stored preference and hold the photo's exact bytes.
        CoroutineScope(Dispatchers.IO).launch { saveChatWallpaper(app, conv, picked("parede.jpg", photo), app.preferencesManager, current) }
        TestBackend.waitFor { current.value != null }
        assertEquals(current.value, app.preferencesManager.getChatWallpaper(conv))
        assertArrayEquals(photo, File(current.value!!).readBytes())
        caio.close()
    }
}

/** Files the tests hand to the app's pickers, served as a content provider serves them (name, size, bytes). */
class PickedFiles : ContentProvider() {
    /**
     * Shared by every instance and by picked(). The key is the URI's last segment and the value is
     * the file plus an optional reported size.
     */
    companion object {
        const val AUTH = "com.valvavo.app.test.files"
        val files = mutableMapOf<String, Pair<File, Long?>>()
    }

    override fun onCreate() = true
    /**
     * Ignores the projection and always returns one row with DISPLAY_NAME and SIZE. SIZE falls
     * back to the file's length when no size was reported. An unknown name makes getValue throw.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        files.getValue(uri.lastPathSegment!!).let { (f, size) ->
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, size ?: f.length())) }
        }
    /**
     * Opens the file read-only whatever mode is asked for.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(files.getValue(uri.lastPathSegment!!).first, ParcelFileDescriptor.MODE_READ_ONLY)
    /**
     * No type is reported, so callers cannot learn the MIME type from this provider.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
