/*
 * Runs the three-tab home screen and holds all Flash creation and viewing state as remembered
 * values, handing them by reference to helper composables and suspend functions that read and
 * write them directly. Conversations and call history come from the view models' flows, while the
 * Flash list is fetched once when the screen enters the composition and is then rewritten by the
 * socket listener and by the create, delete, react and view actions. Every dialog sits after the
 * Scaffold and shows only while its flag is true or its value is non-null, so opening or closing
 * one means setting that state. Only the tab index uses rememberSaveable; the Flash drafts, dialog
 * flags and open viewer use plain remember and start over when the composition is recreated.
 */
package com.valvavo.app.ui.home

import android.content.ContextWrapper
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddIcCall
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavHostController
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.entity.ConversationEntity
import com.valvavo.app.data.remote.model.StatusDto
import com.valvavo.app.media.AudioPlayerHelper
import com.valvavo.app.media.AudioRecorderHelper
import com.valvavo.app.ui.call.CallViewModel
import com.valvavo.app.ui.camera.CustomCameraDialog
import com.valvavo.app.ui.chat.ChatViewModel
import com.valvavo.app.ui.navigation.NavigateToChat
import com.valvavo.app.ui.navigation.NavigateToQrCode
import com.valvavo.app.ui.navigation.NavigateToSearchContact
import com.valvavo.app.ui.navigation.NavigateToSettings
import com.valvavo.app.ui.navigation.StartCallAndNavigate
import com.valvavo.app.util.BiometricHelper
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Main screen after login: three tabs (0 = Conversas, 1 = Flash, 2 = Chamadas). requestedTab is the
 * tab the navigation asks for (2 when a missed-call notification opens the app with openTab=calls).
 */
@Composable
fun HomeScreen(
    chatViewModel: ChatViewModel,
    callViewModel: CallViewModel,
    requestedTab: Int,
    navController: NavHostController
) {
    val context = LocalContext.current
    // The app singleton supplies the preferences manager, the API client, the connection manager
    // and the database that this screen and its options dialog use.
    val app = ValvaVoApp.instance
    val prefs = app.preferencesManager
    val apiService = app.apiService
    // Every coroutine launched here and every coroutine started by the helpers that receive this
    // scope is cancelled when HomeScreen leaves the composition.
    val scope = rememberCoroutineScope()

    // These three callbacks are remembered with navController as the key, so the same instances go
    // to the list rows and buttons until the controller changes.
    val onNavigateToChat = remember(navController) { NavigateToChat(navController) }
    val onStartCall = remember(navController) { StartCallAndNavigate(callViewModel, navController) }
    val onOpenSearch = remember(navController) { NavigateToSearchContact(navController) }

    // ── Tabs ──
    val selectedTab = rememberSaveable { mutableIntStateOf(requestedTab) }
    // Records the last requestedTab already applied; it is saved together with selectedTab, so
    // after recreation the same request is not treated as new.
    val lastRequestedTab = rememberSaveable { mutableIntStateOf(requestedTab) }
    // Example: the app opens with requestedTab 0, the user switches to tab 1, opens a chat and
    // comes back with requestedTab still 0, which equals lastRequestedTab, so tab 1 stays; a later
    // missed-call open passes 2, which differs, so both values become 2.
    LaunchedEffect(requestedTab) {
        // Only a new request switches the tab, so coming back from a chat keeps the user's tab.
        if (requestedTab != lastRequestedTab.intValue) {
            lastRequestedTab.intValue = requestedTab
            selectedTab.intValue = requestedTab
        }
    }

    // ── Conversations ──
    val conversations = chatViewModel.conversationsFlow.collectAsState(initial = emptyList())
    val typingStatus = chatViewModel.typingStatus.collectAsState()
    val recordingAudioStatus = chatViewModel.recordingAudioStatus.collectAsState()
    // A false value adds the "Conectando..." subtitle under the title in the top bar.
    val isConnected = chatViewModel.isConnected.collectAsState()
    // A non-null value opens ConversationOptionsDialog for that conversation, and its onDismiss
    // sets the value back to null.
    val selectedConvForAction = remember { mutableStateOf<ConversationEntity?>(null) }
    // Keyed on Unit, so the sync request runs once each time the screen enters the composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { chatViewModel.syncConversations() }

    // ── Calls ──
    val callHistory = callViewModel.callHistoryFlow.collectAsState(initial = emptyList())
    // Set by the top-bar delete button and cleared by Cancelar, by dismissing, or by the confirm
    // action, which receives this flag.
    val showClearCallHistoryDialog = remember { mutableStateOf(false) }

    // ── Flash ──
    val statusesList = remember { mutableStateOf<List<StatusDto>>(emptyList()) }
    // A non-null list shows the full-screen viewer over the whole screen, and null hides it.
    // loadStatuses, the socket listener and the posting helpers also receive this state so they
    // can refresh a viewer that is open.
    val activeStatusViewerList = remember { mutableStateOf<List<StatusDto>?>(null) }
    // The index in the viewer list where viewing starts. It is read only when the viewer composes
    // and is set by whoever opens the viewer.
    val activeStatusViewerInitialIndex = remember { mutableIntStateOf(0) }
    val showMyFlashActionDialog = remember { mutableStateOf(false) }
    val showStatusOptionsDialog = remember { mutableStateOf(false) }
    // A mode string shared by StatusOptionsDialog and CreateStatusFlowDialog. It starts as "text".
    val statusCreationMode = remember { mutableStateOf("text") }
    val showCreateStatusFlow = remember { mutableStateOf(false) }
    val showCreateTextStatusDialog = remember { mutableStateOf(false) }
    val showStatusCameraDialog = remember { mutableStateOf(false) }
    val newTextStatusContent = remember { mutableStateOf("") }
    // The default background colour for a text Flash, given as a hex string. The music draft at
    // newMusicStatusBgColor starts with the same value.
    val newStatusBgColor = remember { mutableStateOf("#075E54") }
    // One posting flag shared by the text flow, the music dialog and the image dialog, because all
    // three receive this same state.
    val isPostingStatus = remember { mutableStateOf(false) }
    val newImageStatusBase64 = remember { mutableStateOf("") }
    val newImageStatusCaption = remember { mutableStateOf("") }
    val showCreateImageStatusDialog = remember { mutableStateOf(false) }
    // The player and the recorder are each created once for the composition, and the dispose
    // effect below stops or cancels them when the screen leaves.
    val statusVoicePlayer = remember { AudioPlayerHelper(context) }
    val statusVoiceRecorder = remember { AudioRecorderHelper(context) }
    // Voice-recording state for the creation flow: amplitude samples, the running job, the
    // recorded file, its Base64 form, the recording flag and the elapsed seconds. All of it is
    // passed as one set to CreateStatusFlowDialog.
    val voiceRecordingAmplitudes = remember { mutableStateListOf<Int>() }
    val voiceRecordingJob = remember { mutableStateOf<Job?>(null) }
    val voiceRecordedFile = remember { mutableStateOf<File?>(null) }
    val voiceRecordedBase64 = remember { mutableStateOf<String?>(null) }
    val isVoiceRecording = remember { mutableStateOf(false) }
    val voiceRecordingSeconds = remember { mutableStateOf(0) }
    // The music draft starts here. The picker flag, the dialog flag and the audio, title, artist,
    // album art, caption and colour fields are filled by the local-file loader or the catalogue
    // pick, and are then read by CreateMusicStatusDialog.
    val showMusicPicker = remember { mutableStateOf(false) }
    val showCreateMusicStatusDialog = remember { mutableStateOf(false) }
    val newMusicStatusAudioBase64 = remember { mutableStateOf("") }
    val newMusicStatusTitle = remember { mutableStateOf("") }
    val newMusicStatusArtist = remember { mutableStateOf("") }
    val newMusicStatusAlbumArt = remember { mutableStateOf("") }
    val newMusicStatusCaption = remember { mutableStateOf("") }
    val newMusicStatusBgColor = remember { mutableStateOf("#075E54") }

    // Only a denial is handled here, with a toast. A grant triggers nothing in this callback.
    val voiceStatusPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) Toast.makeText(context, "Permissão de microfone negada", Toast.LENGTH_SHORT).show()
    }
    // A null uri means the picker was cancelled, and nothing happens. Otherwise loadStatusImage
    // runs on the screen scope and receives the image draft states and the image dialog flag.
    val statusImagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                loadStatusImage(context, uri, newImageStatusBase64, newImageStatusCaption, showCreateImageStatusDialog)
            }
        }
    }

    // Unlike the image loader, this one is launched on Dispatchers.IO, so loadStatusAudio writes
    // the music draft states from a background thread.
    val statusAudioPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch(Dispatchers.IO) {
                loadStatusAudio(context, uri, newMusicStatusAudioBase64, newMusicStatusTitle, newMusicStatusArtist,
                    newMusicStatusAlbumArt, newMusicStatusCaption, newMusicStatusBgColor, showCreateMusicStatusDialog)
            }
        }
    }

    // loadStatuses launches into the remembered scope, so the request is tied to the screen's
    // lifetime. With the Unit key it runs once when the screen enters the composition.
    LaunchedEffect(Unit) { loadStatuses(scope, apiService, statusesList, activeStatusViewerList) }

    // Socket events keep the Flash list live (new, deleted, viewed, reacted) and forward version
    // notices; the listener leaves with the screen.
    DisposableEffect(Unit) {
        // The listener receives the same scope and list states as loadStatuses, so socket-driven
        // refreshes update the same lists and the same open viewer.
        val listener = HomeScreenWebSocketListener(scope, apiService, statusesList, activeStatusViewerList)
        app.connectionManager.registerListener(listener)
        // Returned as the effect result, so its dispose runs when the screen leaves the
        // composition.
        ListenerDisposable(app.connectionManager, listener)
    }
    DisposableEffect(Unit) {
        // Playback always stops. The recorder is cancelled only while a recording is in progress,
        // so a finished recording is not touched here.
        onDispose {
            statusVoicePlayer.stop()
            if (isVoiceRecording.value) statusVoiceRecorder.cancelRecording()
        }
    }

    // The Flash list is split by author on every recomposition. Flashes whose userId matches the
    // current user feed the "my Flash" actions, and all others feed the contacts section.
    val myUserId = prefs.currentUserId
    val myStatuses = statusesList.value.filter { it.userId == myUserId }
    val contactsStatuses = statusesList.value.filter { it.userId != myUserId }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("ValvaVo", fontWeight = FontWeight.Bold)
                        if (!isConnected.value) {
                            Text("Conectando...", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                },
                actions = {
                    if (selectedTab.intValue == 2 && callHistory.value.isNotEmpty()) {
                        // The clear-history button shows only on the calls tab and only when there
                        // is history to clear.
                        IconButton(onClick = { showClearCallHistoryDialog.value = true }) {
                            Icon(Icons.Default.DeleteSweep, contentDescription = "Limpar histórico")
                        }
                    }
                    IconButton(onClick = onOpenSearch) {
                        Icon(Icons.Default.Search, contentDescription = "Pesquisar")
                    }
                    IconButton(onClick = NavigateToQrCode(navController)) {
                        Icon(Icons.Default.QrCode, contentDescription = "QR Code")
                    }
                    IconButton(onClick = NavigateToSettings(navController)) {
                        Icon(Icons.Default.Settings, contentDescription = "Configurações")
                    }
                }
            )
        },
        floatingActionButton = {
            when (selectedTab.intValue) {
                // The floating button depends on the tab: on conversations and on calls it opens
                // the same contact search, and on Flash it opens the creation options.
                0 -> FloatingActionButton(onClick = onOpenSearch) {
                    Icon(Icons.Default.Chat, contentDescription = "Nova conversa")
                }
                1 -> FloatingActionButton(onClick = { showStatusOptionsDialog.value = true }) {
                    Icon(Icons.Default.CameraAlt, contentDescription = "Novo Flash")
                }
                else -> FloatingActionButton(onClick = onOpenSearch) {
                    Icon(Icons.Default.AddIcCall, contentDescription = "Nova chamada")
                }
            }
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            TabRow(selectedTabIndex = selectedTab.intValue) {
                // HomeScreenTabs receives the tab state itself, so a tap writes selectedTab
                // directly.
                HomeScreenTabs(selectedTab)
            }
            when (selectedTab.intValue) {
                0 -> {
                    val items = conversations.value
                    // An empty list shows centred placeholder text instead of an empty LazyColumn.
                    if (items.isEmpty()) {
                        EmptyTabText("Nenhuma conversa ainda.\nToque no botão abaixo para começar.")
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Each row is keyed by the value ConversationIdSelector returns for
                            // it, so a row keeps its item state when the list reorders.
                            items(items.size, key = { ConversationIdSelector(items[it]) }) { i ->
                                ConversationListItem(
                                    i, items, prefs, typingStatus, recordingAudioStatus, context,
                                    onNavigateToChat, selectedConvForAction
                                )
                            }
                        }
                    }
                }
                // Unlike the other two tabs, the Flash tab has no empty-state text here.
                // StatusListContent returns a builder for the list scope, and that builder is
                // invoked with this LazyColumn's scope.
                1 -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) {
                    StatusListContent(
                        contactsStatuses, scope, apiService, statusesList, activeStatusViewerList, myStatuses,
                        showMyFlashActionDialog, showStatusOptionsDialog, activeStatusViewerInitialIndex, prefs,
                        statusCreationMode, showCreateStatusFlow, showStatusCameraDialog
                    ).invoke(this)
                }
                else -> {
                    // The calls tab shows placeholder text when the history is empty; otherwise
                    // CallHistoryLazyContent fills the list in the same builder-then-invoke way as
                    // the Flash tab.
                    if (callHistory.value.isEmpty()) {
                        EmptyTabText("Nenhuma chamada ainda.")
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            CallHistoryLazyContent(callHistory, onStartCall).invoke(this)
                        }
                    }
                }
            }
        }
    }

    // ── Dialogs ──
    selectedConvForAction.value?.let { conv ->
        ConversationOptionsDialog(conv, onDismiss = { selectedConvForAction.value = null })
    }
    // Confirming hands the view model, the context and this dialog's flag to
    // HomeScreenClearCallHistoryAction.
    if (showClearCallHistoryDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearCallHistoryDialog.value = false },
            title = { Text("Limpar histórico") },
            text = { Text("Apagar todo o histórico de chamadas?") },
            confirmButton = {
                TextButton(onClick = HomeScreenClearCallHistoryAction(callViewModel, context, showClearCallHistoryDialog)) {
                    Text("Limpar")
                }
            },
            dismissButton = { TextButton(onClick = { showClearCallHistoryDialog.value = false }) { Text("Cancelar") } }
        )
    }
    if (showStatusOptionsDialog.value) {
        StatusOptionsDialog(showStatusOptionsDialog, statusCreationMode, showCreateStatusFlow,
            { showStatusCameraDialog.value = true }, { showMusicPicker.value = true }) {
            statusImagePicker.launch("image/*")
        }
    }
    if (showMyFlashActionDialog.value) {
        MyFlashActionDialog(showMyFlashActionDialog, showStatusOptionsDialog) {
            // HomeScreenOpenViewer builds a callback that is called at once. myStatuses is passed
            // as both the chosen group and the user's own list, so the viewer opens on the user's
            // own Flashes.
            HomeScreenOpenViewer(myStatuses, myStatuses, contactsStatuses, activeStatusViewerList, activeStatusViewerInitialIndex)()
        }
    }
    if (showCreateStatusFlow.value) {
        CreateStatusFlowDialog(
            statusCreationMode, scope, apiService, prefs, context, newTextStatusContent, newStatusBgColor,
            isPostingStatus, statusVoicePlayer, statusVoiceRecorder, voiceStatusPermissionLauncher,
            voiceRecordingAmplitudes, voiceRecordingJob, voiceRecordedFile, voiceRecordedBase64, isVoiceRecording,
            voiceRecordingSeconds, showCreateStatusFlow, showCreateTextStatusDialog, statusesList, activeStatusViewerList
        )
    }
    // Each reaction and each view is sent through the chat view model and also posted to the API
    // in a separate coroutine. Deleting goes only through the API helper, which also receives both
    // lists so it can update them.
    activeStatusViewerList.value?.let { viewerList ->
        FullScreenStatusViewer(
            statuses = viewerList,
            initialIndex = activeStatusViewerInitialIndex.intValue,
            myUserId = myUserId,
            onDismiss = { activeStatusViewerList.value = null },
            onDeleteStatus = { id -> scope.launch { deleteStatus(apiService, id, context, statusesList, activeStatusViewerList) } },
            onReactToStatus = { statusId, authorId, emoji ->
                chatViewModel.sendStatusReaction(statusId, authorId, emoji)
                scope.launch { reactToStatus(apiService, statusId, emoji) }
            },
            onViewStatus = { status ->
                chatViewModel.sendStatusView(status.id, status.userId)
                scope.launch { recordStatusView(apiService, status.id) }
            }
        )
    }
    // Closing the camera flag happens before publishing starts. Any type other than "image" is
    // published as "video": "image" stays "image", while "video" or any other string becomes
    // "video". The fourth callback argument is ignored.
    if (showStatusCameraDialog.value) {
        CustomCameraDialog(onDismiss = { showStatusCameraDialog.value = false }, onMediaCaptured = { file, type, caption, _ ->
            showStatusCameraDialog.value = false
            val mediaType = if (type == "image") "image" else "video"
            scope.launch { publishStatusMedia(mediaType, apiService, caption, prefs, context, file, scope, statusesList, activeStatusViewerList) }
        })
    }
    if (showMusicPicker.value) {
        MusicPickerDialog(
            onDismiss = { showMusicPicker.value = false },
            onSelectTrack = { track ->
                showMusicPicker.value = false
                scope.launch {
                    // applyPickedStatusAudio also receives the artist and album-art states. Both
                    // are written after it returns in the same coroutine, so the selected track's
                    // artist and album art are the values that remain.
                    applyPickedStatusAudio(track.previewUrl, track.title, newMusicStatusAudioBase64, newMusicStatusTitle, newMusicStatusArtist,
                        newMusicStatusAlbumArt, newMusicStatusCaption, newMusicStatusBgColor, showCreateMusicStatusDialog)
                    newMusicStatusArtist.value = track.artist
                    newMusicStatusAlbumArt.value = track.albumArtUrl
                }
            },
            onPickLocalFile = {
                showMusicPicker.value = false
                statusAudioPicker.launch("audio/*")
            }
        )
    }
    // The music dialog appears only once a loader or the catalogue pick has set its flag, so its
    // draft fields are filled before it composes.
    if (showCreateMusicStatusDialog.value) {
        CreateMusicStatusDialog(
            scope, apiService, prefs, context, isPostingStatus, newMusicStatusTitle, newMusicStatusArtist, newMusicStatusAlbumArt,
            newMusicStatusAudioBase64, newMusicStatusCaption, newMusicStatusBgColor, showCreateMusicStatusDialog, statusesList,
            activeStatusViewerList
        )
    }
    if (showCreateImageStatusDialog.value) {
        CreateImageStatusDialog(
            scope, apiService, prefs, context, isPostingStatus, newImageStatusBase64, newImageStatusCaption,
            showCreateImageStatusDialog, statusesList, activeStatusViewerList
        )
    }
}

/**
 * A full-size, padded box that centres a muted placeholder message for an empty tab.
 */
@Composable
private fun EmptyTabText(text: String) {
    Box(modifier = Modifier.fillMaxSize().padding(32.dp), contentAlignment = Alignment.Center) {
        Text(text, textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Long-press options of a conversation row: mute or unmute its notifications, lock or unlock it
 * (unlocking asks for the biometric check like opening a locked chat).
 */
@Composable
private fun ConversationOptionsDialog(conv: ConversationEntity, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val app = ValvaVoApp.instance
    val prefs = app.preferencesManager
    // The lock flag is read from preferences on each composition of the dialog, so it matches the
    // stored value when the dialog opens.
    val isLocked = prefs.isConversationLocked(conv.id)
    // A conversation counts as muted if either the database row or the preferences say so; the
    // toggle below then writes both.
    val isMuted = conv.isMuted || prefs.isConversationMuted(conv.id)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(conv.groupTitle?.takeIf { conv.isGroup } ?: conv.otherDisplayName) },
        text = {
            Column {
                TextButton(onClick = {
                    scope.launch {
                        // Muting stores -1L through setConversationMutedUntil, and unmuting calls
                        // unmuteConversation. The database flag is then set to the opposite of the
                        // combined state.
                        if (isMuted) prefs.unmuteConversation(conv.id) else prefs.setConversationMutedUntil(conv.id, -1L)
                        app.database.conversationDao().updateMuteStatus(conv.id, !isMuted)
                    }
                    onDismiss()
                }) { Text(if (isMuted) "Reativar notificações" else "Silenciar notificações") }
                TextButton(onClick = {
                    val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
                        .firstNotNullOfOrNull { it as? FragmentActivity }
                    if (isLocked && activity != null) {
                        // Only unlocking asks for biometrics. The lock is cleared only in the
                        // success callback, and the denial toast handles failure. onDismiss below
                        // closes the dialog right away, without waiting for the prompt.
                        BiometricHelper.authenticate(
                            activity,
                            "Desbloquear conversa",
                            "Confirme sua digital para desbloquear",
                            { prefs.setConversationLocked(conv.id, false) },
                            AccessDeniedToast(context)
                        )
                    } else if (isLocked) {
                        // With no activity to show a prompt, a locked conversation stays locked,
                        // and the denial toast is called with an empty message.
                        AccessDeniedToast(context)("")
                    } else {
                        // This branch is reached only when the conversation is not locked, so it
                        // always stores true.
                        prefs.setConversationLocked(conv.id, !isLocked)
                    }
                    onDismiss()
                }) { Text(if (isLocked) "Desbloquear conversa" else "Bloquear conversa") }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Fechar") } }
    )
}
