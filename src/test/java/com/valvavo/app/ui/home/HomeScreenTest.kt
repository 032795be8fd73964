/*
 * Tests under Robolectric for HomeScreen and for helpers it uses: opening a locked conversation,
 * updating statuses from socket events, loading music categories, the local-file picker and a
 * track row. A TestBackend rule supplies logins and a peer that can post over REST, and
 * ValvaVoApp.instance is the application they act on. Some tests compose the screen and check what
 * is displayed; the others call a helper directly with mutableStateOf holders and then inspect
 * those holders.
 */
package com.valvavo.app.ui.home

import android.media.MediaPlayer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.navigation.compose.rememberNavController
import com.valvavo.app.Peer
import com.valvavo.app.TestBackend
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.remote.MusicCatalogService
import com.valvavo.app.data.remote.MusicTrack
import com.valvavo.app.data.remote.model.StatusDto
import com.valvavo.app.ui.call.CallViewModel
import com.valvavo.app.ui.chat.ChatViewModel
import java.time.Instant
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** HomeScreen against the stand-in server: the synced conversation list, the requested tab, a text Flash. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule val backend = TestBackend()
    @get:Rule val compose = createComposeRule()
    /**
     * A getter, so ValvaVoApp.instance is read each time a test uses it rather than when the class
     * is built.
     */
    private val app get() = ValvaVoApp.instance

    /** Ana is logged in in the app; Bruno has sent her one message on the server. */
    private fun loginAnaWithMessageFromBruno(): Pair<Peer, String> {
        // loginApp logs the user into the app and returns the user's id; the peer then creates a
        // direct conversation with that id over REST and posts one message into it.
        val anaId = backend.loginApp("ana")
        val bruno = backend.peer("bruno")
        val convId = bruno.post("api/messages/conversations/direct", mapOf("targetUserId" to anaId)).get("conversationId").asString
        bruno.post("api/messages", mapOf("conversationId" to convId, "content" to "Olá Ana, tudo bem?"))
        return bruno to convId
    }

    /**
     * Each call builds fresh view models; tab is the index of the tab HomeScreen opens on.
     */
    private fun showHome(tab: Int) =
        compose.setContent { HomeScreen(ChatViewModel(), CallViewModel(app), tab, rememberNavController()) }

    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun requestedCallsTabOpensTheCallHistory() {
        loginAnaWithMessageFromBruno()
        // Index 2 is expected to be the calls tab, and with no calls made its empty-history text
        // shows.
        showHome(2)
        compose.onNodeWithText("Nenhuma chamada ainda.").assertIsDisplayed()
    }

    @Test
    fun aLockedConversationStaysClosedWithoutAnActivityForTheBiometricPrompt() {
        var opened = false
        // Built with true and the application as context rather than an activity, then invoked at
        // once. The test expects the open callback never to run and the "Acesso negado" toast to
        // be shown instead.
        OpenConversationAction(true, app, { _, _, _ -> opened = true }, ConversationEntity("c1", "u1", "bia", "Bia", lastMessageAt = 0L))()
        assertFalse(opened)
        assertEquals("Acesso negado", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun reactionAndViewTimesFromTheSocketAreUtcOnADeviceInAnotherZone() {
        // The default zone is global to the JVM, so it is saved here and restored in finally for
        // the tests that run after this one.
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("America/Sao_Paulo"))
        try {
            // One status, s1, held in mutable state; both handlers are expected to replace the
            // list with an updated copy.
            val statuses = mutableStateOf(listOf(StatusDto("s1", "me", "Eu", "eu", contentType = "text", content = "Oi", createdAt = "")))
            val now = System.currentTimeMillis()
            onStatusReaction("u2", "bia", "Bia", "", "🔥", statuses, "s1", mutableStateOf(null))
            onStatusView("u2", "bia", "Bia", "", statuses, "s1", mutableStateOf(null))
            val status = statuses.value.single()
            // Instant.parse accepts only an ISO instant, and the time must be within 60 s of now.
            // A local São Paulo time that was merely labelled as UTC would be hours off and fail
            // the check.
            for (time in listOf(status.reactions!!.single().createdAt!!, status.views!!.single().viewedAt!!)) {
                assertTrue(time, abs(Instant.parse(time).toEpochMilli() - now) < 60_000)
            }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun aCategoryChosenLaterKeepsItsListWhenAnEarlierSlowerLoadEnds() {
        val slow = MockWebServer()
        // The answer's headers are held back 1 s, so this first load finishes after the second one
        // starts.
        slow.enqueue(MockResponse().setBody("""{"results":[{"trackId":1,"trackName":"Atrasada","previewUrl":"x"}]}""").setHeadersDelay(1, TimeUnit.SECONDS))
        slow.start()
        try {
            MusicCatalogService.searchBaseUrl = slow.url("music").toString()
            // A scope whose child jobs can all be joined before the assertion.
            val scope = CoroutineScope(Dispatchers.Default)
            val shown = AtomicReference<List<MusicTrack>>()
            loadCategoryTracks(scope, app, {}, { shown.set(it) }, "🎷 MPB")
            // Waits until the first load's request has reached the server, so it is really in
            // flight when the second category is chosen.
            slow.takeRequest() // the first load waits for its answer
            loadCategoryTracks(scope, app, {}, { shown.set(it) }, "⭐ Favoritas")
            // Joins every child started on the scope so far, so both loads have ended before the
            // check.
            runBlocking { scope.coroutineContext.job.children.toList().joinAll() }
            // The later choice's result is an empty list and must still be the shown value,
            // although the slower first load, with its one "Atrasada" track, ended after it.
            assertEquals(emptyList<MusicTrack>(), shown.get())
        } finally {
            slow.shutdown()
        }
    }

    @Test
    fun thePickerForgetsThePlayerItReleasesForALocalFile() {
        val pickerPlayer = mutableStateOf<MediaPlayer?>(MediaPlayer())
        // stopPlayerAndPickLocal returns an action, invoked here at once; afterwards the state
        // must no longer hold the player it released.
        stopPlayerAndPickLocal(pickerPlayer) {}()
        assertNull(pickerPlayer.value)
    }

    @Test
    fun thePlayingTrackKeepsItsPauseButton() {
        // Row for track t1, with the playing-track state already set to "t1".
        val row = TrackItemContent(listOf(MusicTrack("t1", "Faixa", "Artista", "", "x")), {}, mutableStateOf("t1"),
            mutableStateOf(emptySet()), mutableStateOf(null), app)
        // The row is an extension on the lazy item scope, so it is invoked inside an item with
        // index 0.
        compose.setContent { LazyColumn { item { row.invoke(this, 0) } } }
        // Because t1 is the playing track, its button must offer "Pausar" rather than play.
        compose.onNodeWithContentDescription("Pausar").assertExists()
    }

}
