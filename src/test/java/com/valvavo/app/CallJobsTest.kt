package com.valvavo.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.gson.JsonObject
import com.valvavo.app.data.local.entity.CallRecordEntity
import com.valvavo.app.service.CallForegroundService
import com.valvavo.app.sync.ContactSyncHelper
import com.valvavo.app.ui.call.CallViewModel
import com.valvavo.app.webrtc.CallState
import java.time.Duration
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToneGenerator

/** Voice calls between ana (the app) and bruno, whose side speaks the socket's call signalling. */
@RunWith(RobolectricTestRunner::class)
class CallJobsTest {
    private val backend = TestBackend()
    // Effects resume on the test's main thread (not OkHttp's), as on a device
    @OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
    private val compose = createEmptyComposeRule(StandardTestDispatcher())

    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    private val app get() = ValvaVoApp.instance
    private val vm get() = CallViewModel.activeInstance!!
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Waits while the app runs: its effects (on the compose rule's test dispatcher) and its main looper, whose clock moves on. */
    private fun until(done: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }
    private fun waitShown(text: String) = until { shown(text) }
    private fun waitGone(text: String) = until { !shown(text) }
    /** The call screens' round buttons, found by their label (the text under them is not the button). */
    private fun press(label: String) = compose.onNodeWithContentDescription(label).performClick()
    private fun records(): List<CallRecordEntity> = runBlocking { app.database.callDao().getAllCalls() }
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** ana logged in with her socket up, bruno writing to her. */
    private fun anaAndBruno(brunoOnline: Boolean = true, body: (anaId: String, bruno: Peer) -> Unit) {
        val anaId = backend.loginApp("ana")
        val bruno = backend.peer("bruno", online = brunoOnline)
        bruno.post("api/messages", mapOf("conversationId" to bruno.directConversation(anaId), "content" to "Oi Ana", "messageType" to "text"))
        app.connectionManager.connect()
        TestBackend.waitFor { app.connectionManager.isConnected.value }
        body(anaId, bruno)
    }

    /** Opens the app on [intent] (home without one), as a launcher, shortcut or notification does. */
    private fun open(intent: Intent? = null, body: () -> Unit) =
        (if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent)).use { body() }

    /** What MainActivity makes of the phone book's call entry for [peer] (G1 opens the entry itself): a call without opening the chat. */
    private fun callShortcut(peer: Peer) = Intent(app, MainActivity::class.java)
        .putExtra("targetUserId", peer.id).putExtra("targetDisplayName", "Bruno").putExtra("isVoiceCall", true)

    private fun Peer.offer(anaId: String) = emit("call:offer", mapOf("calleeId" to anaId, "sdp" to sdp("actpass")))
    private fun Peer.answer(anaId: String) =
        emit("call:answer", mapOf("callerId" to anaId, "sdp" to sdp("active"), "startedAt" to System.currentTimeMillis()))
    private fun Peer.hangUp(anaId: String) = emit("call:hangup", mapOf("targetUserId" to anaId, "durationSeconds" to 0))

    /** [this] peer's next [type] event, while the app's screens and effects keep running. */
    private fun Peer.hears(type: String): JsonObject {
        var event: JsonObject? = null
        until { event = runCatching { next(type, 0) }.getOrNull(); event != null }
        return event!!
    }

    /** A session description as bruno's engine would write it. */
    private fun sdp(setup: String) = "v=0\r\no=- 7 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=setup:$setup\r\n"

    @Test fun g1StartsACallFromTheChatTopBarAndFromThePhoneBookEntry() = anaAndBruno { anaId, bruno ->
        open {
            waitShown("Oi Ana")
            compose.onAllNodesWithText("Bruno")[0].performClick()
            waitShown("Online")
            // The call button: next to ⋮, the two rightmost buttons of the top bar (tooltips, no labels)
            val buttons = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick))
            val nodes = buttons.fetchSemanticsNodes()
            buttons[nodes.indices.sortedBy { nodes[it].boundsInRoot.right }.let { it[it.size - 2] }].performClick()
            val incoming = bruno.hears("call:incoming")
            assertEquals(anaId, incoming.get("callerId").asString)
            assertTrue(incoming.get("sdp").asString.startsWith("v=0"))
            waitShown("Conectando...")
            bruno.emit("call:ringing", mapOf("callerId" to anaId))
            waitShown("Chamando...")
            press("Desligar")
            waitGone("Desligar")
            bruno.hears("call:ended")
        }
        // "Chamada de Voz ValvaVo" tapped in the phone's contacts app, on the entry the app's contact sync wrote
        backend.serverState { user(bruno.id).phoneNumber = "+5511987654321" }
        phoneBook(app, "Bruno" to "(11) 98765-4321")
        runBlocking { ContactSyncHelper.syncDeviceContacts(app) }
        open(phoneBookEntry(app, ContactSyncHelper.MIME_CALL)) {
            assertEquals(anaId, bruno.hears("call:incoming").get("callerId").asString)
            waitShown("Conectando...")
        }
    }

    @Test fun g2ReceivesACallAnswersItAndTheRemoteHangUpEndsIt() = anaAndBruno { anaId, bruno ->
        open {
            waitShown("Oi Ana")
            bruno.offer(anaId)
            waitShown("Chamada de voz recebida")
            assertTrue(shown("Bruno"))
            assertEquals(anaId, bruno.hears("call:ringing").get("fromUserId").asString)
            press("Atender")
            assertTrue(bruno.hears("call:answered").get("sdp").asString.startsWith("v=0"))
            until { vm.callState.value == CallState.CONNECTED }
            waitShown("00:00")
            until { vm.durationSeconds.value > 0 }

            bruno.hangUp(anaId)
            waitShown("Oi Ana")
            until { records().isNotEmpty() }
            // One record: the call was answered, so it is not also counted as missed
            assertEquals(listOf("completed"), records().map { it.status })
            assertFalse(records().single().isOutgoing)
            assertTrue(notifications().none { it.category == Notification.CATEGORY_MISSED_CALL })

            // Rung again and given up before the answer: missed, with none of the last call's duration
            until { vm.callState.value == CallState.IDLE }
            bruno.offer(anaId)
            waitShown("Chamada de voz recebida")
            bruno.hangUp(anaId)
            until { records().size == 2 }
            assertEquals(0, records().single { it.status == "missed" }.durationSeconds)
        }
    }

    @Test fun g3InCallMuteSpeakerDurationProximityAndHangUp() = anaAndBruno { anaId, bruno ->
        val sensors = app.getSystemService(SensorManager::class.java)
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY)
        shadowOf(sensors).addSensor(sensor)
        fun proximity(cm: Float) = shadowOf(sensors).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(cm)).build())
        shadowOf(app).clearStartedServices()
        open(callShortcut(bruno)) {
            bruno.hears("call:incoming")
            bruno.answer(anaId)
            until { vm.callState.value == CallState.CONNECTED }
            assertTrue(CallForegroundService::class.java.name in generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className })
            waitShown("00:03")

            press("Mudo")
            waitShown("Ativar microfone")
            val audio = app.getSystemService(AudioManager::class.java)
            press("Alto-falante")
            until { audio.isSpeakerphoneOn }
            press("Alto-falante")
            until { !audio.isSpeakerphoneOn }

            // Held to the ear the screen goes dark and ignores touches
            proximity(0f)
            compose.waitForIdle()
            press("Ativar microfone")
            compose.waitForIdle()
            assertTrue(vm.isMuted.value)
            proximity(5f)
            press("Ativar microfone")
            waitShown("Mudo")

            press("Desligar")
            bruno.hears("call:ended")
            assertTrue(ShadowToneGenerator.getPlayedTones().isNotEmpty()) // the end-of-call tone
            waitGone("Mudo")
            until { records().isNotEmpty() }
            assertEquals("completed", records().single().status)
            assertTrue(records().single().isOutgoing)
            assertTrue(CallForegroundService::class.java.name in generateSequence { shadowOf(app).nextStoppedService }.map { it.component?.className })
        }
    }

    @Test fun g4NotificationAnswersAndAMissedCallOpensTheCallsTab() = anaAndBruno { anaId, bruno ->
        fun callNotification() = notifications().singleOrNull { it.category == Notification.CATEGORY_CALL }

        // Rung with no screen open, answered from the notification's button
        bruno.offer(anaId)
        TestBackend.waitFor { callNotification() != null }
        val answer = callNotification()!!.actions.single { it.title.toString() == "Atender" }
        open(shadowOf(answer.actionIntent).savedIntent) {
            assertTrue(bruno.hears("call:answered").get("sdp").asString.startsWith("v=0"))
            until { vm.callState.value == CallState.CONNECTED }
            assertNull(callNotification())
            bruno.hangUp(anaId)
            until { vm.callState.value == CallState.IDLE }
        }

        // Given up before the answer: a missed call, whose notification opens the calls tab
        bruno.offer(anaId)
        TestBackend.waitFor { callNotification() != null }
        bruno.hangUp(anaId)
        TestBackend.waitFor { notifications().any { it.category == Notification.CATEGORY_MISSED_CALL } }
        assertNull(callNotification())
        val missed = notifications().single { it.category == Notification.CATEGORY_MISSED_CALL }
        open(shadowOf(missed.contentIntent).savedIntent) {
            // The calls tab: a call-back button for each call
            until { compose.onAllNodesWithContentDescription("Ligar").fetchSemanticsNodes().size == 2 }
            assertEquals(listOf("completed", "missed"), records().sortedBy { it.timestamp }.map { it.status })
        }
    }

    @Test fun declinedBusyOfflineAndHungUpCallsEndAsTheCodeSets() = anaAndBruno(brunoOnline = false) { anaId, bruno ->
        // Offline: nothing rings on bruno's side, so ana's call waits in "Conectando..." until she hangs up
        open(callShortcut(bruno)) {
            waitShown("Conectando...")
            press("Desligar")
            until { vm.callState.value == CallState.IDLE && records().size == 1 }
        }

        // Busy: bruno is in carla's call, the server refuses ana's and her call ends as rejected
        bruno.connect()
        val carla = backend.peer("carla")
        carla.offer(bruno.id)
        bruno.next("call:incoming")
        open(callShortcut(bruno)) {
            until { records().any { it.status == "rejected" } }
            until { vm.callState.value == CallState.IDLE }
        }
        carla.hangUp(bruno.id)

        // Declined by ana: bruno hears it, the screen closes, the call is kept as rejected
        open {
            bruno.offer(anaId)
            waitShown("Chamada de voz recebida")
            press("Recusar")
            assertEquals("Chamada recusada", bruno.hears("call:rejected").get("reason").asString)
            waitGone("Chamada de voz recebida")
            until { records().count { it.status == "rejected" } == 2 }
        }

        // ana hangs up before bruno answers: his phone stops ringing
        open(callShortcut(bruno)) {
            bruno.hears("call:incoming")
            press("Desligar")
            assertEquals(anaId, bruno.hears("call:ended").get("fromUserId").asString)
        }
    }
}
