/*
 * Drives MainActivity's Flash tab and call history under Robolectric with Compose test APIs
 * against a TestBackend, then checks what the server stored and which socket events a peer
 * received. FlashTab holds the shared setup. Its rule chain starts the backend before the compose
 * rule. Its helpers poll the semantics tree or the server state. Each Flash test runs its body
 * inside flashTab, which logs ana in, gives her a direct chat with bruno and opens the tab first.
 * FlashVoiceLimitTest runs the recording loop alone on virtual time. RecordingMic makes every
 * MediaRecorder start leave 800 bytes in its output file, which f2 decodes and counts.
 */
package com.valvavo.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.click
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.google.gson.JsonParser
import com.valvavo.app.data.local.entity.CallRecordEntity
import com.valvavo.app.data.remote.MusicCatalogService
import com.valvavo.app.media.AudioRecorderHelper
import com.valvavo.app.ui.home.runVoiceAmplitudeLoop
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import stubserver.StatusPost

/** The Home screen's Flash tab on the stand-in server, for the Flash job tests. */
abstract class FlashTab {
    /**
     * Created with each test instance and placed outside the compose rule, so the server is up
     * before any activity launches and stays up until it closes.
     */
    protected val backend = TestBackend()
    // Effects resume on the test's main thread (not OkHttp's), so their Toasts can show.
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    protected val compose = createEmptyComposeRule(StandardTestDispatcher())

    /**
     * RuleChain applies backend first and compose inside it, so teardown runs in reverse: the
     * compose rule finishes before the backend stops.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * A getter, so every use reads the application instance of the test now running.
     */
    protected val app get() = ValvaVoApp.instance
    /**
     * fetchSemanticsNodes returns an empty list instead of failing when nothing matches, which
     * turns a lookup into a yes/no answer for polling; substring matching lets a fragment such as
     * "1 • " match a longer label.
     */
    protected fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * waitUntil throws after 10 seconds without a match, which fails the test there.
     */
    protected fun waitShown(text: String) = compose.waitUntil(10_000) { shown(text) }
    /**
     * toList copies the values inside the serverState block, so callers read a list built inside
     * that block rather than the live map.
     */
    protected fun statuses() = backend.serverState { statuses.values.toList() }
    /** Waits while the app's effects run (they run on the compose rule's test dispatcher). */
    protected fun until(done: () -> Boolean) = compose.waitUntil(10_000, done)
    /**
     * Waits for the first stored status, and single() throws if there are zero or several, so a
     * double post fails here.
     */
    protected fun waitStatus(): StatusPost { until { statuses().isNotEmpty() }; return statuses().single() }

    /**
     * Runs with a Backend receiver, so it is used inside serverState blocks; single throws unless
     * exactly one user is named ana.
     */
    protected fun stubserver.Backend.ana() = users.values.single { it.username == "ana" }.id

    /** ana logged in, bruno talking with her (so each sees the other's Flashes), the app on the Flash tab. */
    protected fun flashTab(body: (Peer, ActivityScenario<MainActivity>) -> Unit) {
        // The returned id is ana's server id, which bruno's direct chat needs.
        val anaId = backend.loginApp("ana")
        val bruno = backend.peer("bruno")
        bruno.directConversation(anaId)
        // use closes the scenario after the body, even when an assertion inside it throws.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitShown("Flash")
            // Exact-text lookup; [0] takes the first node labelled exactly "Flash".
            compose.onAllNodesWithText("Flash")[0].performClick()
            // "Meu Flash" appearing marks the tab's content as composed before the body starts.
            waitShown("Meu Flash")
            body(bruno, scenario)
        }
    }

    /**
     * Posts as this peer with a fixed background colour and returns the id the server gave the new
     * status.
     */
    protected fun Peer.postStatus(content: String, type: String = "text") =
        post("api/status", mapOf("contentType" to type, "content" to content, "backgroundColor" to "#303F9F")).get("id").asString

    /** Answers the app's pending picker (GetContent) with [uri], as Android would. */
    protected fun pick(scenario: ActivityScenario<MainActivity>, uri: Uri) = scenario.onActivity { a ->
        val shadow = shadowOf(a)
        // Skips any other activities started for result until it finds the GET_CONTENT picker.
        var started = shadow.nextStartedActivityForResult
        while (started.intent.action != Intent.ACTION_GET_CONTENT) started = shadow.nextStartedActivityForResult
        // Answers that picker with RESULT_OK and the uri as data, the way a real picker returns a
        // chosen file.
        shadow.receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}

/** Issue 8 jobs F1–F9 through MainActivity's Home screen: ana in the app, bruno (and caio) on the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1200dp", shadows = [RecordingMic::class])
class FlashJobsTest : FlashTab() {
    /**
     * Types the text, picks a colour and publishes, then checks the server copy, bruno's
     * status:new push with the same id, and the tab's updated label.
     */
    @Test fun f1TextFlashWithBackgroundColourReachesTheContact() = flashTab { bruno, _ ->
        compose.onNodeWithContentDescription("Flash de texto").performClick()
        compose.onNodeWithText("Digite um Flash").performTextInput("Bom dia!")
        compose.onNodeWithContentDescription("Cor #7B1FA2").performClick()
        compose.onNodeWithContentDescription("Publicar Flash").performClick()
        val s = waitStatus()
        assertEquals("Bom dia!" to "#7B1FA2", s.content to s.backgroundColor)
        assertEquals(s.id, bruno.next("status:new").get("statusId").asString)
        waitShown("1 • ")
    }

    /**
     * Whitespace only; the sleep gives any wrongful post time to reach the server before the empty
     * check, and the last assertion shows the composer is still open.
     */
    @Test fun emptyTextFlashIsNotPosted() = flashTab { _, _ ->
        compose.onNodeWithContentDescription("Flash de texto").performClick()
        compose.onNodeWithText("Digite um Flash").performTextInput("   ")
        compose.onNodeWithContentDescription("Publicar Flash").performClick()
        Thread.sleep(500)
        compose.waitForIdle()
        assertTrue(statuses().isEmpty())
        assertTrue(shown("Digite um Flash") || compose.onAllNodesWithContentDescription("Publicar Flash").fetchSemanticsNodes().isNotEmpty())
    }

    /**
     * Granting RECORD_AUDIO up front avoids the runtime permission prompt.
     */
    @Test fun f2VoiceFlashRecordedAndPosted() = flashTab { _, _ ->
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        compose.onNodeWithContentDescription("Flash de voz").performClick()
        compose.onNodeWithContentDescription("Gravar").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Parar").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Parar").performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithContentDescription("Ouvir").fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(300) // the recording's base64 is made off the main thread
        compose.waitForIdle()
        compose.onNodeWithContentDescription("Publicar Flash de Voz").performClick()
        val s = waitStatus()
        assertEquals("audio", s.contentType)
        // The content is a data URL; the part after the comma decodes with DEFAULT flags (0) to
        // exactly the 800 bytes RecordingMic wrote.
        assertEquals(800, android.util.Base64.decode(s.content.substringAfter(","), 0).size)
    }

    @Test fun f3ImageFlashWithCaptionFromTheGalleryAndTheCameraDialog() = flashTab { _, scenario ->
        val photo = File(app.cacheDir, "foto.png").apply {
            // A 40×30 PNG in the cache directory stands for the gallery photo.
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        compose.onNodeWithContentDescription("Novo Flash").performClick()
        compose.onNodeWithText("Foto da galeria").performClick()
        pick(scenario, Uri.fromFile(photo))
        waitShown("Compartilhar")
        compose.onNodeWithText("Adicionar uma legenda...").performTextInput("Praia")
        compose.onNodeWithText("Compartilhar").performClick()
        val s = waitStatus()
        assertEquals("image" to "Praia", s.contentType to s.caption)
        // The PNG comes back as a JPEG data URL, so the app re-encodes the image before posting.
        assertTrue(s.content.startsWith("data:image/jpeg;base64,"))
        // and through the camera dialog's gallery, the camera allowed as the user would
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        compose.onNodeWithContentDescription("Flash da câmera").performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Galeria").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Galeria").performClick()
        pick(scenario, Uri.fromFile(photo))
        waitShown("Adicione uma legenda...")
        compose.onNodeWithText("Adicione uma legenda...").performTextInput("Pôr do sol")
        compose.onNodeWithContentDescription("Enviar").performClick()
        // The second image is the second stored status; it is found by caption, since the order of
        // the list is not asserted.
        until { statuses().size == 2 }
        assertEquals("image", statuses().single { it.caption == "Pôr do sol" }.contentType)
    }

    /**
     * Searches the catalogue, favourites a track, browses a genre and the favourites list, then
     * posts the favourite with a caption.
     */
    @Test fun f4MusicFlashFromTheCatalogueWithCaptionColourAndFavourite() = flashTab { _, _ ->
        compose.onNodeWithContentDescription("Novo Flash").performClick()
        compose.onNodeWithText("Música").performClick()
        compose.onNodeWithText("Buscar música ou artista").performTextInput("Clara Vento")
        waitShown("Chuva de Verão")
        // favourite a track; a radio category lists its genre's tracks; the favourites category lists the favourite
        compose.onAllNodesWithContentDescription("Favoritar")[0].performClick()
        compose.onNodeWithContentDescription("Limpar busca").performClick()
        // Once the search is cleared, the list must show "Chuva de Verão" again and no longer show
        // the Sertanejo track.
        until { shown("Chuva de Verão") && !shown("Luar do Sertão") } // "Em Alta" again
        compose.onNodeWithText("🇧🇷 Sertanejo").performClick()
        waitShown("Estrada de Terra")
        compose.onNodeWithText("⭐ Favoritas").performClick()
        // Waits until the favourite is persisted in MusicCatalogService, whose title the next
        // lines look for.
        compose.waitUntil(10_000) { MusicCatalogService.getFavoriteTracks(app).size == 1 }
        val favourite = MusicCatalogService.getFavoriteTracks(app).single().title
        waitShown(favourite)
        compose.onAllNodesWithText(favourite)[0].performClick()
        compose.onNodeWithText("Adicionar uma legenda...").performTextInput("Ouvindo agora")
        // Two clicks in one touch injection hit the button while the first post is still running.
        compose.onNodeWithContentDescription("Enviar").performTouchInput { click(center); click(center) } // a second tap while posting
        val s = waitStatus()
        Thread.sleep(300)
        compose.waitForIdle()
        // After a pause for any second request, exactly one status must exist.
        assertEquals(1, statuses().size)
        assertEquals("music" to "Ouvindo agora", s.contentType to s.caption)
        // A music status carries a JSON card as its content rather than plain text.
        val card = JsonParser.parseString(s.content).asJsonObject
        assertEquals(favourite, card.get("trackName").asString)
        // audioBase64 holds the backend's music/preview URL rather than encoded audio.
        assertTrue(card.get("audioBase64").asString.startsWith(backend.url + "music/preview/"))
    }

    @Test fun f5ViewerTapsThroughTheStatusesOfAContactAndMutesAVoiceFlash() = flashTab { bruno, _ ->
        bruno.postStatus("Primeiro")
        // 400 zero bytes, Base64-encoded with DEFAULT flags, posted as bruno's audio status, so
        // the viewer shows it second.
        bruno.postStatus(android.util.Base64.encodeToString(ByteArray(400), 0), "audio")
        // Refresh, so the tab fetches bruno's new statuses.
        compose.onNodeWithContentDescription("Atualizar").performClick()
        waitShown("Bruno")
        compose.onAllNodesWithText("Bruno")[0].performClick()
        waitShown("Primeiro")
        compose.onNodeWithText("Primeiro").performTouchInput { longClick(center) } // hold pauses; the page stays
        assertTrue(shown("Primeiro"))
        // A plain tap moves on to the audio status, the one that shows the mute control.
        compose.onNodeWithText("Primeiro").performTouchInput { click(center) }
        compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Silenciar Som").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Silenciar Som").performClick()
        compose.onNodeWithContentDescription("Ativar Som").assertExists()
        // Both of bruno's statuses must have ana in their views, the text one and the voice one.
        until { backend.serverState { statuses.values.count { ana() in it.views } } == 2 }
    }

    @Test fun f6ReactToAContactsFlashAndSeeWhoViewedAndReactedToMine() = flashTab { bruno, _ ->
        val brunos = bruno.postStatus("Olá")
        compose.onNodeWithContentDescription("Atualizar").performClick()
        waitShown("Bruno")
        compose.onAllNodesWithText("Bruno")[0].performClick()
        waitShown("Olá")
        compose.onNodeWithText("🔥").performClick()
        // reactions maps user id to a pair whose first item is the emoji.
        until { backend.serverState { statuses[brunos]!!.reactions[ana()]?.first } == "🔥" }
        assertEquals("🔥", bruno.next("status:reaction").get("emoji").asString)
        compose.onNodeWithContentDescription("Fechar").performClick()
        // mine: bruno views and reacts; I see both in my viewer and its sheet
        val mine = JsonParser.parseString(runBlocking {
            com.google.gson.Gson().toJson(app.apiService.createStatus(mapOf("contentType" to "text", "content" to "Meu dia")).body())
        }).asJsonObject.get("id").asString
        bruno.post("api/status/$mine/react", mapOf("emoji" to "❤️"))
        waitShown("1 • ")
        compose.onNodeWithText("Meu Flash").performClick()
        waitShown("Ver meus Flashes")
        compose.onNodeWithText("Ver meus Flashes").performClick()
        // Waits for the reaction count on ana's own status, then opens its sheet, which must show
        // one viewer and bruno's heart.
        waitShown("1 reação")
        compose.onNodeWithText("1 reação", substring = true).performClick()
        waitShown("Visualizado por 1")
        assertTrue(shown("❤️"))
    }

    /** Posts my text Flash [text] and opens it from the Flash tab. */
    private fun showMyTextFlash(text: String) {
        // Created through the API rather than the composer, so only the viewing path is driven
        // here.
        runBlocking { app.apiService.createStatus(mapOf("contentType" to "text", "content" to text)) }
        compose.onNodeWithContentDescription("Atualizar").performClick()
        waitShown("1 • ")
        compose.onNodeWithText("Meu Flash").performClick()
        waitShown("Ver meus Flashes")
        compose.onNodeWithText("Ver meus Flashes").performClick()
        waitShown(text)
    }

    /**
     * Opens ana's status, deletes it, and checks the server list, bruno's status:deleted push and
     * the empty-tab prompt.
     */
    @Test fun f7DeleteMyFlash() = flashTab { bruno, _ ->
        showMyTextFlash("Vou apagar")
        compose.onNodeWithContentDescription("Excluir").performClick()
        // The second "Excluir" is the confirmation button.
        compose.onNodeWithText("Excluir").performClick()
        until { statuses().isEmpty() }
        bruno.next("status:deleted")
        waitShown("Toque para criar um Flash")
    }

    @Test fun aDeleteTheServerRefusesIsShown() = flashTab { _, _ ->
        showMyTextFlash("Já apagado")
        // Emptying the server's statuses makes the app's delete fail; the toast must appear and
        // the status must stay on screen.
        backend.serverState { statuses.clear() } // gone on the server meanwhile, so the delete gets 404
        compose.onNodeWithContentDescription("Excluir").performClick()
        compose.onNodeWithText("Excluir").performClick()
        until { ShadowToast.getTextOfLatestToast() == "Falha ao excluir Flash" }
        assertTrue(shown("Já apagado"))
    }

    @Test fun f8ListFollowsNewAndDeletedFlashesOverTheSocket() = flashTab { bruno, _ ->
        until { app.connectionManager.isConnected.value }
        val id = bruno.postStatus("Ao vivo")
        waitShown("Bruno")
        bruno.post("api/status/$id/view", emptyMap<String, String>()) // a view of another's Flash changes nothing here
        // The delete is sent directly over OkHttp as bruno, with his bearer token.
        val request = okhttp3.Request.Builder().url(backend.url + "api/status/$id").delete().header("Authorization", "Bearer ${bruno.token}").build()
        okhttp3.OkHttpClient().newCall(request).execute().close()
        // The row goes away through the socket push alone, and the empty-contacts message replaces
        // it.
        compose.waitUntil(10_000) { !shown("Bruno") }
        assertTrue(shown("Nenhum Flash dos seus contatos"))
    }

    @Test fun statusesAreGroupedByUser() = flashTab { bruno, _ ->
        val caio = backend.peer("caio")
        // ana() is a Backend extension, so her id is read inside serverState.
        caio.directConversation(backend.serverState { ana() })
        bruno.postStatus("Um")
        bruno.postStatus("Dois")
        caio.postStatus("Três")
        compose.onNodeWithContentDescription("Atualizar").performClick()
        // Three statuses from two users: the header counts 2 groups, bruno has one row, and his
        // badge reads 2.
        waitShown("Atualizações recentes (2)")
        assertEquals(1, compose.onAllNodesWithText("Bruno").fetchSemanticsNodes().size)
        compose.onNodeWithText("2").assertExists() // bruno's count badge
    }

    @Test fun f9CallHistoryListCallBackAndClear() {
        val anaId = backend.loginApp("ana")
        val bruno = backend.peer("bruno")
        runBlocking {
            // A missed incoming call from bruno is written straight into the Room database before
            // the activity starts.
            app.database.callDao().insertCall(CallRecordEntity("c1", bruno.id, "Bruno", "bruno", null, isOutgoing = false, status = "missed"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            waitShown("Chamadas")
            compose.onNodeWithText("Chamadas").performClick()
            waitShown("Bruno")
            compose.onNodeWithContentDescription("Ligar").performClick()
            // Tapping call must signal bruno over the socket with ana as caller, and the call
            // screen then replaces the history.
            assertEquals(anaId, bruno.next("call:incoming").get("callerId").asString)
            compose.waitUntil(10_000) { !shown("Chamadas") }
        }
        // A second, fresh activity shows the history from the database, then clears it on screen
        // and in storage.
        ActivityScenario.launch(MainActivity::class.java).use {
            waitShown("Chamadas")
            compose.onNodeWithText("Chamadas").performClick()
            waitShown("Bruno")
            compose.onNodeWithContentDescription("Limpar histórico").performClick()
            compose.onNodeWithText("Limpar").performClick()
            waitShown("Nenhuma chamada ainda.")
            assertTrue(runBlocking { app.database.callDao().getAllCalls() }.isEmpty())
        }
    }
}

/** The voice Flash rule, on the recording loop itself (no screen, so no compose rule). */
@RunWith(RobolectricTestRunner::class)
class FlashVoiceLimitTest {
    /**
     * runTest's virtual clock lets the loop's delays pass without waiting, so the 60-second limit
     * is reached at once by advanceUntilIdle.
     */
    @Test fun voiceFlashStopsAtItsTimeLimit() = runTest {
        val recorder = AudioRecorderHelper(ValvaVoApp.instance)
        // Writes 100 bytes into the file startRecording returns; !! fails the test if it returns
        // none.
        recorder.startRecording()!!.writeBytes(ByteArray(100))
        val seconds = mutableStateOf(0)
        val recording = mutableStateOf(true)
        val file = mutableStateOf<File?>(null)
        val job = mutableStateOf<Job?>(null)
        // The loop runs in the runTest scope and updates the given state holders, which are
        // checked afterwards.
        launch { runVoiceAmplitudeLoop(this, recorder, mutableStateListOf(), seconds, job, recording, file, mutableStateOf(null)) }
        testScheduler.advanceUntilIdle()
        // The loop stops with the counter at 60, recording off and a file set.
        assertEquals(60, seconds.value)
        assertFalse(recording.value)
        assertTrue(file.value != null)
    }
}

/** The microphone: Robolectric's MediaRecorder, which here also writes 800 bytes of "sound" to its output file. */
@Implements(android.media.MediaRecorder::class)
class RecordingMic : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        super.start()
        // outputPath is the path the app set on the recorder; the bytes repeat 0..49, 800 in all.
        File(outputPath).writeBytes(ByteArray(800) { (it % 50).toByte() })
    }
}
