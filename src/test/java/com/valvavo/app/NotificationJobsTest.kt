/*
 * Runs the app under Robolectric against a TestBackend server and a second scripted user, checking
 * message notifications, inline replies, voice-note playback, push handling, the
 * background-service watchdog and the in-app update flow. Most tests log in through the backend,
 * wait for the app's socket, then act through notification PendingIntents, services built by hand,
 * shadow alarm and package managers, or the Compose UI. Notifications are read back from the
 * shadow NotificationManager under the id the app posts for each conversation. AppUpdateManager
 * and Firebase keep state across tests, so the @After method resets both.
 */
package com.valvavo.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.ContextCompat
import androidx.test.core.app.ActivityScenario
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import com.valvavo.app.data.local.AppDatabase
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.remote.AppUpdateManager
import com.valvavo.app.data.remote.UpdateDownloadState
import com.valvavo.app.data.remote.UpdateInfo
import com.valvavo.app.service.BackgroundAlarmReceiver
import com.valvavo.app.service.ValvaVoBackgroundService
import com.valvavo.app.service.ValvaVoFirebaseService
import com.valvavo.app.ui.chat.ChatViewModel
import java.io.File
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import stubserver.VersionSettings

/** Issue 12 jobs J1–J5: notifications, push, background service and app updates. */
@RunWith(RobolectricTestRunner::class)
class NotificationJobsTest {
    private val backend = TestBackend()
    private val compose = createEmptyComposeRule()

    /**
     * The backend rule wraps the Compose rule, so the server is up before any activity launches
     * and is stopped only after Compose has torn its activities down.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(backend).around(compose)

    /**
     * A getter rather than a stored value, so each use reads the application instance that is
     * current for the running test.
     */
    private val app get() = ValvaVoApp.instance
    /**
     * Blocks the test thread on a suspend DAO call, letting assertions and waitFor lambdas query
     * Room directly.
     */
    private fun <T> db(query: suspend AppDatabase.() -> T): T = runBlocking { app.database.query() }
    /**
     * Message notifications are looked up under the conversation id's hashCode(), so this only
     * finds what the app posted with that same id; it returns null when nothing is shown.
     */
    private fun notification(conv: String): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(conv.hashCode())
    /**
     * Each step is null-safe, so a missing notification yields null and waitFor comparisons simply
     * keep polling.
     */
    private fun text(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    private fun action(n: Notification?, title: String) = n?.actions?.firstOrNull { it.title.toString() == title }
    /**
     * Fetches nodes instead of asserting on them, so a missing text returns false rather than
     * failing the test.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitShown(text: String) = compose.waitUntil(10_000) { shown(text) }

    /** Logs the app in as ana, with its socket up, and gives caio a conversation with her. */
    private fun anaAndCaio(): Triple<String, Peer, String> {
        val anaId = backend.loginApp("ana")
        // Waiting for the connection means the peer's later messages reach a live socket instead
        // of racing the app's connect.
        TestBackend.waitFor { app.connectionManager.isConnected.value }
        val caio = backend.peer("caio")
        // Returns the user's id, the peer, and the id of their direct conversation.
        return Triple(anaId, caio, caio.directConversation(anaId))
    }

    /** The next service the app started (with [action], when given), taken from Android's record. */
    private fun nextStartedService(action: String? = null): Intent {
        var intent: Intent? = null
        // Each poll pops one entry from the shadow's queue, so starts with a different action are
        // consumed and dropped, and an earlier start cannot satisfy a later wait.
        TestBackend.waitFor { shadowOf(app).nextStartedService?.takeIf { action == null || it.action == action }?.also { intent = it } != null }
        return intent!!
    }

    /** The next Intent.ACTION_VIEW activity the app started (installer or browser). */
    private fun nextViewActivity(): Intent {
        var intent: Intent? = null
        TestBackend.waitFor {
            // Drains started activities until an ACTION_VIEW one appears, discarding the others;
            // break leaves the loop once the queue is empty so waitFor polls again.
            while (intent == null) { val next = shadowOf(app).nextStartedActivity ?: break; if (next.action == Intent.ACTION_VIEW) intent = next }
            intent != null
        }
        return intent!!
    }

    /** Shows the home screen with the socket closed, then connects as the app's start does. */
    private fun startHomeAndConnect(scenario: () -> Unit) {
        backend.loginApp("ana")
        // Closing the socket first lets the home screen draw before any connect-time events, such
        // as the version check, reach it.
        app.connectionManager.disconnect()
        ActivityScenario.launch(MainActivity::class.java).use {
            // The "Nova conversa" button is taken as the sign that the home screen is showing.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Nova conversa").fetchSemanticsNodes().isNotEmpty() }
            app.connectionManager.connect()
            scenario()
        }
    }

    @After fun clearUpdateNotice() {
        // AppUpdateManager is an object, so its download and update notice would otherwise leak
        // into the next test.
        AppUpdateManager.cancelDownload()
        // Reflection writes null into the private flow behind updateState, clearing any notice a
        // test left.
        @Suppress("UNCHECKED_CAST")
        (AppUpdateManager::class.java.getDeclaredField("_updateState").apply { isAccessible = true }.get(AppUpdateManager) as MutableStateFlow<UpdateInfo?>).value = null
        FirebaseApp.clearInstancesForTest()
    }

    @Test fun j1MessageNotificationRepliesInlineAndOpensTheChatRead() {
        val (_, caio, conv) = anaAndCaio()
        caio.send(conv, "Vamos ao cinema?")
        TestBackend.waitFor { notification(conv) != null }
        val shown = notification(conv)!!
        assertEquals("Vamos ao cinema?", text(shown))

        // Android fills the typed text into the reply action's broadcast
        val reply = action(shown, "Responder")!!
        val typed = Intent()
        // Builds the fill-in Intent the way Android does when text is typed into the reply field,
        // keyed by the action's first RemoteInput.
        RemoteInput.addResultsToIntent(reply.remoteInputs, typed, Bundle().apply { putCharSequence(reply.remoteInputs[0].resultKey, "Vamos sim") })
        reply.actionIntent.send(app, 0, typed)
        // next waits for the event on the peer's socket, proving the reply left the app.
        assertEquals("Vamos sim", caio.next("chat:message").getAsJsonObject("message").get("content").asString)
        // After the reply is sent, the notification is rewritten with the user's own text,
        // prefixed "Você: " and ending with a check mark.
        TestBackend.waitFor { text(notification(conv)) == "Você: Vamos sim ✓" }

        // A tap on the notification opens the chat, which marks it read
        ActivityScenario.launch<MainActivity>(shadowOf(shown.contentIntent).savedIntent).use {
            // Opening the chat has to bring the stored unread count to zero, and the peer then
            // receives the read event.
            compose.waitUntil(10_000) { db { conversationDao().getConversationById(conv)!!.unreadCount } == 0 }
            assertEquals(conv, caio.next("chat:conversation_read").get("conversationId").asString)
        }
    }

    @Test fun aSenderNameWithASlashStillOpensItsChat() {
        val (_, _, conv) = anaAndCaio()
        // A sender name containing "/" and "?" must not stop the tap from opening its chat.
        val tap = Intent(app, MainActivity::class.java).putExtra("conversationId", conv).putExtra("senderName", "Caio/Bia?")
        ActivityScenario.launch<MainActivity>(tap).use {
            // The attach-file button is taken as the sign that the chat screen opened.
            compose.waitUntil(10_000) { compose.onAllNodesWithContentDescription("Anexar Arquivo").fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test fun ownMessageAndOpenChatRaiseNoNotification() {
        val (_, caio, conv) = anaAndCaio()
        // ana writes from another device: the server hands the message to this one too
        val otherDevice = caio.post("api/auth/login", mapOf("username" to "ana", "password" to TestBackend.PASSWORD, "deviceName" to "PC"), bearer = null)
            .getAsJsonObject("tokens").get("accessToken").asString
        caio.post("api/messages", mapOf("conversationId" to conv, "content" to "Enviei do PC", "messageType" to "text"), bearer = otherDevice)
        // Waiting until the relayed message is stored means the later null check also covers this
        // own message.
        TestBackend.waitFor { db { conversationDao().getConversationById(conv)?.lastMessageContent } == "Enviei do PC" }

        // With the conversation selected, an incoming message must be stored as read and raise no
        // notification.
        ChatViewModel().selectConversation(conv, caio.id)
        caio.send(conv, "Com o chat aberto")
        TestBackend.waitFor { db { messageDao().getMessagesForConversation(conv) }.any { it.content == "Com o chat aberto" && it.status == "read" } }
        assertNull(notification(conv))
    }

    @Test fun j2VoiceNotePlaysAndStopsFromItsNotification() {
        // Every media source reports a 3 000 ms duration and zero preparation delay, so playback
        // can start on non-audio bytes.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_000, 0) }
        val (_, caio, conv) = anaAndCaio()
        // 256 bytes counting from 0, wrapped as a data URI; the shadow player never decodes them.
        val voice = "data:audio/mp4;base64," + Base64.getEncoder().encodeToString(ByteArray(256) { it.toByte() })
        // The clientMessageId becomes the saved file name, checked below as voz-1.m4a.
        caio.emit("chat:send", mapOf("conversationId" to conv, "content" to voice, "messageType" to "audio", "clientMessageId" to "voz-1"))
        TestBackend.waitFor { action(notification(conv), "▶ Ouvir Áudio") != null }
        assertEquals("🎤 Mensagem de voz", text(notification(conv)))

        action(notification(conv), "▶ Ouvir Áudio")!!.actionIntent.send()
        // The action only starts the service; Robolectric does not run it, so the test builds it
        // with that Intent and calls onStartCommand with start id 1.
        val play = nextStartedService(ValvaVoBackgroundService.ACTION_BG_PLAY_AUDIO)
        val service: ServiceController<ValvaVoBackgroundService> = Robolectric.buildService(ValvaVoBackgroundService::class.java, play).create().startCommand(0, 1)
        assertTrue(play.getStringExtra("extra_audio_path")!!.endsWith("voz-1.m4a"))
        // While playing, the notification swaps its play action for a stop action.
        TestBackend.waitFor { action(notification(conv), "⏹ Parar Áudio") != null }

        action(notification(conv), "⏹ Parar Áudio")!!.actionIntent.send()
        // The stop Intent goes to the same service instance, with start id 2, and the play action
        // comes back.
        service.withIntent(nextStartedService(ValvaVoBackgroundService.ACTION_BG_STOP_AUDIO)).startCommand(0, 2)
        TestBackend.waitFor { action(notification(conv), "▶ Ouvir Áudio") != null }
    }

    @Test fun j3PushTokenReachesTheServerAndAPushShowsItsMessage() {
        // The push service issued a token before the login (Firebase keeps it; Robolectric starts no Firebase provider)
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1234:android:0a1b").setProjectId("valvavo-local")
            .setApiKey("AIzaLocalStandInKey0000000000000000000").setGcmSenderId("1234").build())
        // Together with the preferences entry below, this seeds Firebase's stored token so one
        // exists before login; the entry key contains the same sender id as the options.
        File(ContextCompat.getNoBackupFilesDir(app), "com.google.android.gms.appid-no-backup").createNewFile()
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit()
            .putString("|T|1234|*", JSONObject(mapOf("token" to "token-do-login", "appVersion" to "24", "timestamp" to System.currentTimeMillis())).toString()).commit()
        val (anaId, caio, conv) = anaAndCaio()
        // Reads the set of push tokens the server has registered for the user.
        fun tokens() = backend.serverState { user(anaId).fcmTokens.keys.toSet() }
        TestBackend.waitFor { "token-do-login" in tokens() }

        val fcm = Robolectric.buildService(ValvaVoFirebaseService::class.java).create().get()
        // A refreshed token must be forwarded to the server as well.
        fcm.onNewToken("token-novo")
        TestBackend.waitFor { "token-novo" in tokens() }

        // With the app's socket closed, caio's message reaches it as a push
        app.connectionManager.disconnect()
        // The server must see the user offline before the message is posted, so it is not
        // delivered over the socket.
        TestBackend.waitFor { !backend.serverState { isOnline(anaId) } }
        val sent = caio.post("api/messages", mapOf("conversationId" to conv, "content" to "Chegou por push", "messageType" to "text"))
        val id = sent.get("id").asString
        // Stored under a placeholder name: the push renames it and keeps its own preview and count
        db { conversationDao().insertOrUpdate(ConversationEntity(conv, caio.id, "caio", "ID ${caio.id}", lastMessageContent = "Antiga", lastMessageAt = 1)) }
        // Bundle keys mirror the push's data fields; the asserts follow without waiting, so
        // handling finishes inside onMessageReceived.
        fcm.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("from", "1234")
            putString("type", "new_message"); putString("messageId", id); putString("conversationId", conv)
            putString("senderId", caio.id); putString("senderName", "Caio"); putString("content", "Chegou por push")
            putString("messageType", "text"); putString("createdAt", System.currentTimeMillis().toString())
        }))
        assertEquals("Chegou por push", db { messageDao().getMessageById(id) }!!.content)
        val stored = db { conversationDao().getConversationById(conv) }!!
        // Expected: name "Caio", preview "Chegou por push", unread count 1.
        assertEquals(listOf("Caio", "Chegou por push", "1"), listOf(stored.otherDisplayName, stored.lastMessageContent, stored.unreadCount.toString()))
        assertEquals("Chegou por push", text(notification(conv)))
        assertEquals("Caio", notification(conv)!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        // Handling the push also sends the sender a delivered receipt.
        assertEquals("delivered", caio.next("chat:receipt").get("status").asString)

        // A call to the closed socket comes as a push too: the phone rings and tells the caller so
        caio.emit("call:offer", mapOf("calleeId" to anaId, "sdp" to "v=0"))
        // Waits until the server records the pending call, so the ringing reply has a call to
        // refer to.
        TestBackend.waitFor { backend.serverState { activeCalls[anaId] != null } }
        fcm.onMessageReceived(RemoteMessage(Bundle().apply {
            putString("type", "incoming_call"); putString("callerId", caio.id); putString("callerUsername", "caio")
            putString("callerDisplayName", "Caio"); putString("sdp", "v=0")
        }))
        // The caller is told the callee's phone is ringing.
        assertEquals(anaId, caio.next("call:ringing").get("fromUserId").asString)
        // Only the notification category is checked, among all notifications posted.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.any { it.category == Notification.CATEGORY_CALL })
    }

    @Test fun j4BackgroundServiceKeepsItsWatchdogUntilLogout() {
        backend.loginApp("ana")
        // Login itself starts the background service; the first recorded start must target it.
        val start = nextStartedService()
        assertEquals(ValvaVoBackgroundService::class.java.name, start.component!!.className)
        // Running onStartCommand is what arms the watchdog alarm.
        Robolectric.buildService(ValvaVoBackgroundService::class.java, start).create().startCommand(0, 1)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // single() fails on zero or several watchdog alarms, so exactly one must stay scheduled.
        fun watchdog() = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == BackgroundAlarmReceiver::class.java.name }
        assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, watchdog().intervalMs)

        // The system fires the watchdog: the background service is started again
        alarms.fireAlarm(watchdog())
        assertEquals(ValvaVoBackgroundService::class.java.name, nextStartedService().component!!.className)

        // Logged out, the next alarm disarms itself and starts nothing
        app.preferencesManager.clearAuth()
        // With auth cleared, the fired alarm cancels itself and starts no service.
        alarms.fireAlarm(watchdog())
        TestBackend.waitFor { alarms.scheduledAlarms.isEmpty() }
        // The start recorded after the first fire was already consumed, so any entry here would be
        // a new one.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test fun j5UpdateIsFoundDownloadedWithProgressCancelledAndInstalled() {
        // The server advertises version code 25 with a direct APK path.
        backend.serverState { versions = VersionSettings(latestVersion = "1.2.0", latestVersionCode = 25, apkUrl = "/download/valvavo-1.2.0.apk") }
        // Allows install requests, so a finished download leads to the installer.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        startHomeAndConnect {
            waitShown("Nova versão: 1.2.0")
            compose.onNodeWithText("Instalar Atualização").performClick()
            waitShown("Baixando")
            compose.onNodeWithText("Cancelar").performClick()
            waitShown("Instalar Atualização")
            Thread.sleep(1_500) // longer than the whole download takes
            // Had the cancel not stopped the download, it would have finished during the sleep and
            // left ReadyToInstall instead of Idle.
            assertEquals(UpdateDownloadState.Idle, AppUpdateManager.downloadState.value)

            compose.onNodeWithText("Instalar Atualização").performClick()
            // The second tap completes the download and launches ACTION_VIEW on a FileProvider
            // content URI.
            val install = nextViewActivity()
            assertEquals("application/vnd.android.package-archive", install.type)
            assertEquals("content://com.valvavo.app.fileprovider/updates/valvavo_v1.2.0.apk", install.data.toString())
            val apk = (AppUpdateManager.downloadState.value as UpdateDownloadState.ReadyToInstall).apkFile
            // The backend's APK is 512 KiB, so a complete download is 524 288 bytes.
            assertEquals(512 * 1024L, apk.length())
        }
    }

    @Test fun bannerHiddenWhenTheInstalledVersionIsCurrent() {
        // The installed build is a newer one than the first (25), as the server's latest
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).longVersionCode = 25
        backend.serverState { versions = VersionSettings(latestVersion = "1.2.0", latestVersionCode = 25) }
        startHomeAndConnect {
            // A notice naming the installed version: the check against the server clears it
            AppUpdateManager.setUpdateFromWebSocket(true, false, "1.2.0", 25, "", "Nova versão")
            // The server check finds the installed code equal to the latest and clears the notice
            // to null.
            TestBackend.waitFor { AppUpdateManager.updateState.value == null }
            compose.waitForIdle()
            assertFalse(shown("Atualização Disponível"))
        }
    }

    @Test fun versionIncompatibleShowsAMandatoryNoticeThatOpensTheBrowser() {
        // minSupportedVersionCode 30 puts the installed build below the supported minimum, making
        // the update mandatory with the server's message.
        backend.serverState { versions = VersionSettings(latestVersion = "1.3.0", latestVersionCode = 30, minSupportedVersionCode = 30, message = "Esta versão não é mais aceita.") }
        startHomeAndConnect {
            waitShown("Atualização Obrigatória")
            assertTrue(shown("Esta versão não é mais aceita."))
            // The mandatory notice shows no close button.
            assertTrue(compose.onAllNodesWithContentDescription("Fechar").fetchSemanticsNodes().isEmpty())
            AppUpdateManager.dismiss()
            // dismiss() leaves a mandatory notice in place.
            assertTrue(AppUpdateManager.updateState.value!!.isMandatory)

            // Only a download page is published: the update opens in the browser
            compose.onNodeWithText("Instalar Atualização").performClick()
            // With no apkUrl set, the install button opens the backend's download page rather than
            // the installer.
            assertEquals(backend.url + "download", nextViewActivity().data.toString())
        }
    }
}
