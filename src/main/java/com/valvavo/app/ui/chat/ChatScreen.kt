/*
 * Builds the chat screen for one conversation from three sources: the view model's conversation
 * list and message flow, presence and typing maps from the app's connection manager, and
 * preferences. Many remembered state holders are passed by reference into helper composables and
 * callback objects, so the header, input area, list, sheets and dialogs all share the same state.
 * One DisposableEffect selects the conversation and hands cleanup to ChatScreenDisposeEffect.
 * Separate effects load group members, fetch unknown sender names, offer a clipboard image, and
 * keep the list pinned to the bottom or count unseen messages. publicKeyFingerprint produces the
 * text shown in the crypto info dialog.
 */
package com.valvavo.app.ui.chat

import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ListItem
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import java.io.File
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.data.remote.model.GroupMemberDto
import com.valvavo.app.media.AudioPlayerHelper
import com.valvavo.app.media.AudioRecorderHelper
import com.valvavo.app.notification.ValvaVoNotificationManager
import com.valvavo.app.ui.common.MuteNotificationDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tela de conversa da rota "chat/{convId}/{userId}/{name}". Ao abrir seleciona a conversa no
 * ViewModel (histórico, leitura, presença) e a marca como ativa para suprimir suas notificações;
 * ao sair, ChatScreenDisposeEffect desfaz tudo. userId chega como "unknown" quando a rota vem de
 * uma notificação de mensagem: o contato sai então da própria conversa.
 */
@Composable
fun ChatScreen(
    conversationId: String,
    contactId: String,
    contactName: String,
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onCall: (userId: String, displayName: String, username: String, avatarUrl: String?) -> Unit
) {
    // The context serves system service lookups (input method, clipboard), the media helpers and
    // StarredMessages.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Wrapped in remember so getInstance runs once per entry into composition; the app exposes
    // preferencesManager and connectionManager.
    val app = remember { ValvaVoApp.getInstance() }
    val prefs = app.preferencesManager

    // ── Dados da conversa ──
    val conversations = viewModel.conversationsFlow.collectAsState(initial = emptyList())
    // Keyed on conversationId so the derived state is rebuilt when the route changes. It stays
    // null until the collected list contains that id, so later reads use ?. with fallbacks.
    val currentConv = remember(conversationId) { derivedStateOf { conversations.value.firstOrNull { it.id == conversationId } } }
    val otherUserId = if (contactId.isBlank() || contactId == "unknown") currentConv.value?.otherUserId ?: contactId else contactId
    // A blank route name falls back to the conversation's display name, then to an empty string.
    val otherDisplayName = contactName.ifBlank { currentConv.value?.otherDisplayName ?: "" }
    // messagesFlow holds a flow of lists, not a list. The outer state tracks which flow is
    // current, and the inner collectAsState reads the list that flow emits.
    val messagesSource = viewModel.messagesFlow.collectAsState()
    val loadedMessages = messagesSource.value.collectAsState(initial = emptyList())
    // O fluxo só troca quando selectConversation roda: até lá nada de outra conversa aparece.
    val messages = remember(conversationId) { derivedStateOf { loadedMessages.value.filter { it.conversationId == conversationId } } }
    // These view-model flags sit alongside the per-conversation typing and recording maps below;
    // all of them feed the header.
    val isTyping = viewModel.isContactTyping.collectAsState()
    val isContactRecordingAudio = viewModel.isContactRecordingAudio.collectAsState()
    val chatErrorMessage = viewModel.chatErrorMessage.collectAsState()
    // Maps keyed by user id (online, last seen) or by conversation id (typing, recording), shared
    // across all chats.
    val onlineUsers = app.connectionManager.onlineUsers.collectAsState()
    val lastSeenUsers = app.connectionManager.lastSeenUsers.collectAsState()
    val typingUsers = app.connectionManager.typingUserByConv.collectAsState()
    val recordingUsers = app.connectionManager.recordingUserByConv.collectAsState()

    // ── Estado da tela ──
    val textInput = remember { mutableStateOf("") }
    val replyingToMessage = remember { mutableStateOf<MessageEntity?>(null) }
    // Holds the Android EditText from the input area. It is null until that view is bound, and the
    // keyboard lambdas do nothing while it is null.
    val editTextRef = remember { mutableStateOf<EditText?>(null) }
    // Together with typingDebounceJob, this throttles typing events in the input area; the job is
    // also handed to the dispose effect.
    val lastTypingSentTime = remember { mutableLongStateOf(0L) }
    val typingDebounceJob = remember { mutableStateOf<Job?>(null) }
    val showEmojiStickerSheet = remember { mutableStateOf(false) }
    val showAttachmentSheet = remember { mutableStateOf(false) }
    // Initial mode passed to CustomCameraDialog when the camera opens.
    val cameraInitialMode = remember { mutableStateOf("Foto") }
    val showCameraDialog = remember { mutableStateOf(false) }
    val clipboardImageUri = remember { mutableStateOf<Uri?>(null) }
    // The recording state is shared between the input area and ChatScreenDisposeEffect.
    val isRecording = remember { mutableStateOf(false) }
    val recordingSeconds = remember { mutableIntStateOf(0) }
    val recordingAmplitudes = remember { mutableStateListOf<Int>() }
    val recordingJob = remember { mutableStateOf<Job?>(null) }
    val showMenu = remember { mutableStateOf(false) }
    val showContactProfile = remember { mutableStateOf(false) }
    val showWallpaperDialog = remember { mutableStateOf(false) }
    val showMuteDialog = remember { mutableStateOf(false) }
    val showClearDialog = remember { mutableStateOf(false) }
    val showCryptoInfoDialog = remember { mutableStateOf(false) }
    val showUnblockDialog = remember { mutableStateOf(false) }
    // Keyed on conversationId so the lock and mute flags are re-read from prefs when another
    // conversation opens on the same screen.
    val isConvLocked = remember(conversationId) { mutableStateOf(prefs.isConversationLocked(conversationId)) }
    val isConvMuted = remember(conversationId) { mutableStateOf(prefs.isConversationMuted(conversationId)) }
    // Keyed on otherUserId, which can change from "unknown" to the real id once the conversation
    // loads, so the blocked flag is re-read.
    val isContactBlocked = remember(otherUserId) { mutableStateOf(prefs.isUserBlocked(otherUserId)) }
    val groupMembers = remember { mutableStateOf<List<GroupMemberDto>>(emptyList()) }
    // A cache of names fetched per sender id, used as the third fallback in resolveSenderName.
    val resolvedUserNames = remember { mutableStateMapOf<String, String>() }
    val listState = rememberLazyListState()
    // Written by both scroll effects and by scrollToBottomSmoothly.
    val showScrollToBottomButton = remember { mutableStateOf(false) }
    val messageActionTarget = remember { mutableStateOf<MessageEntity?>(null) }
    val viewingImageBase64 = remember { mutableStateOf<String?>(null) }
    val viewingVideoMessage = remember { mutableStateOf<MessageEntity?>(null) }
    val viewingViewOnce = remember { mutableStateOf<MessageEntity?>(null) }
    // Loaded once when the screen enters composition; the message action sheet receives the holder
    // and can replace it.
    val starredIds = remember { mutableStateOf(StarredMessages.load(context)) }
    // Counts messages that arrived while the user was scrolled up; it is reset to zero once the
    // end is visible again.
    val unreadBelowCount = remember { mutableIntStateOf(0) }
    // Remembered without a key, so the same player survives a conversation change on this screen.
    val audioPlayerHelper = remember { AudioPlayerHelper(context) }
    val currentWallpaper = remember(conversationId) { mutableStateOf(prefs.getChatWallpaper(conversationId)) }
    // GetContent returns null when the user cancels. Otherwise the image is saved off the main
    // thread, and the helper updates currentWallpaper itself.
    val wallpaperLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.IO) { saveChatWallpaper(context, conversationId, uri, prefs, currentWallpaper) }
    }
    val audioRecorderHelper = remember { AudioRecorderHelper(context) }

    // A non-suspend wrapper for button clicks. It reads messages.value when launched, not when the
    // lambda was created.
    val scrollToBottomSmoothly: () -> Unit = {
        scope.launch { scrollToBottomSmoothly(listState, messages.value, showScrollToBottomButton, unreadBelowCount) }
    }
    // Focus is requested before showSoftInput because the input method attaches to the focused
    // view. The as? cast means a missing service just skips the call.
    val showKeyboardAndFocusInput: () -> Unit = {
        editTextRef.value?.let { et ->
            et.requestFocus()
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(et, 0)
        }
    }
    // The window token is read before clearFocus, then focus is dropped so the field does not
    // reopen the keyboard.
    val hideKeyboard: () -> Unit = {
        editTextRef.value?.let { et ->
            (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.hideSoftInputFromWindow(et.windowToken, 0)
            et.clearFocus()
        }
    }
    // Precedence is the local custom name, then the group member list, then the fetched cache,
    // then "Participante". Example: an id with no custom name and no member entry but a cached
    // "Ana" resolves to "Ana".
    val resolveSenderName: (String) -> String = { id ->
        prefs.getContactCustomName(id)
            ?: groupMembers.value.firstOrNull { it.id == id }?.displayName
            ?: resolvedUserNames[id]
            ?: "Participante"
    }

    // ── Abrir/fechar a conversa ──
    DisposableEffect(conversationId, otherUserId) {
        // Set before selectConversation, so notifications for this conversation are suppressed
        // from the start.
        ValvaVoNotificationManager.activeConversationId = conversationId
        // Blank or "unknown" ids reach the view model as null.
        viewModel.selectConversation(conversationId, otherUserId.takeUnless { it.isBlank() || it == "unknown" })
        // Its return value becomes the effect's onDispose result. When conversationId or
        // otherUserId changes, cleanup runs first and then the conversation is selected again.
        ChatScreenDisposeEffect(
            conversationId, audioPlayerHelper, audioRecorderHelper, viewModel, otherUserId,
            recordingAmplitudes, typingDebounceJob, recordingJob, isRecording
        )
    }
    // Ao terminar uma mensagem de voz, toca a próxima da lista.
    DisposableEffect(audioPlayerHelper) {
        // Gets the messages State rather than a snapshot, so it sees the current list when
        // playback ends.
        audioPlayerHelper.onAudioCompleted = AudioAutoplayOnComplete(audioPlayerHelper, messages)
        // Returned as the dispose result for the player.
        AudioPlayerDisposable(audioPlayerHelper)
    }
    // False while the conversation is not yet loaded, so group-only work waits for it.
    val isGroup = currentConv.value?.isGroup == true
    // Restarts when the conversation changes or the conversation turns out to be a group.
    LaunchedEffect(conversationId, isGroup) {
        // GroupMembersLoader is the suspend block run on IO; it writes into groupMembers.
        if (isGroup) withContext(Dispatchers.IO, GroupMembersLoader(app, conversationId, groupMembers))
    }
    // Em grupos, busca o nome de quem enviou mensagens e ainda não é conhecido.
    val senderIds = messages.value.map { it.senderId }.distinct()
    LaunchedEffect(senderIds, isGroup) {
        if (!isGroup) return@LaunchedEffect
        // Skips the current user and ids already cached; every other id gets its own child
        // coroutine.
        senderIds.filter { it != prefs.currentUserId && it !in resolvedUserNames }.forEach { id ->
            launch(Dispatchers.IO) { resolveSenderName(app, id, resolvedUserNames) }
        }
    }
    // Imagem copiada na área de transferência: oferece o envio acima do campo de texto.
    LaunchedEffect(conversationId) {
        // Read once per conversation; primaryClip may be null when the clipboard is empty.
        val clip = (context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)?.primaryClip
        // Only the first item is used, and only when the clip description declares an image MIME
        // type.
        if (clip != null && clip.itemCount > 0 && clip.description.hasMimeType("image/*")) {
            // getItemAt(0).uri can itself be null for text items, which leaves no offer.
            clipboardImageUri.value = clip.getItemAt(0).uri
        }
    }
    // Nova mensagem: desce se for minha ou se já estou no fim; senão conta as não vistas.
    val initialScrollDone = remember(conversationId) { mutableStateOf(false) }
    // Keyed on the message count only, so a change to a message's content does not trigger it.
    LaunchedEffect(messages.value.size) {
        val list = messages.value
        if (list.isEmpty()) return@LaunchedEffect
        // Captured before any scroll; -1 when no item is laid out yet.
        val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
        if (!initialScrollDone.value) {
            // The first non-empty list jumps straight to the end without animation.
            listState.scrollToItem(list.size - 1)
            initialScrollDone.value = true
        } else if (list.last().isSent || lastVisible >= list.size - 3) {
            scrollToBottomSmoothly(listState, list, showScrollToBottomButton, unreadBelowCount)
        } else {
            showScrollToBottomButton.value = true
            // One step per count change seen while the user is away from the end.
            unreadBelowCount.intValue += 1
        }
    }
    // snapshotFlow emits each time the last visible index changes during scrolling.
    LaunchedEffect(listState) {
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1 }.collect { last ->
            val size = messages.value.size
            // Example with 50 messages: index 48 or 49 hides the button and clears the count, and
            // below 46 shows it. At 46 or 47 nothing changes, so the button does not flicker near
            // the threshold.
            if (size == 0 || last >= size - 2) {
                showScrollToBottomButton.value = false
                unreadBelowCount.intValue = 0
            } else if (last < size - 4) {
                showScrollToBottomButton.value = true
            }
        }
    }

    Scaffold(
        topBar = {
            Column {
                TopAppBar(
                    title = {
                        ChatScreenHeaderContent(
                            prefs, otherUserId, otherDisplayName, currentConv, showContactProfile,
                            recordingUsers.value[conversationId], typingUsers.value[conversationId],
                            isContactRecordingAudio.value, onlineUsers.value[otherUserId] == true,
                            lastSeenUsers.value[otherUserId] ?: prefs.getContactLastSeen(otherUserId),
                            groupMembers, resolveSenderName, isTyping
                        )
                    },
                    navigationIcon = navIcon(onBack),
                    actions = chatScreenTopBarContent(
                        currentConv, showContactProfile, context, onCall, otherUserId, otherDisplayName,
                        isContactBlocked, showMenu, showWallpaperDialog, isConvLocked, prefs, conversationId,
                        isConvMuted, scope, app, showMuteDialog, showClearDialog, showCryptoInfoDialog
                    )
                )
                AnimatedVisibility(visible = chatErrorMessage.value != null) {
                    Surface(color = MaterialTheme.colorScheme.errorContainer, modifier = Modifier.fillMaxWidth()) {
                        // Checked again because AnimatedVisibility keeps its content composed
                        // during the exit animation after the message becomes null.
                        if (chatErrorMessage.value != null) ChatErrorBanner(chatErrorMessage, viewModel)
                    }
                }
                // A pinned bar appears only when the conversation records a pinned message id.
                val pinnedId = currentConv.value?.pinnedMessageId
                if (pinnedId != null) {
                    Surface(
                        onClick = PinnedMessageClick(scope, context, messages, pinnedId, listState),
                        color = MaterialTheme.colorScheme.surfaceVariant,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // PinnedBarContent returns a composable lambda, invoked at once with ().
                        PinnedBarContent(currentConv.value?.pinnedMessageSnippet ?: "", viewModel, conversationId, pinnedId, context)()
                    }
                }
            }
        },
        bottomBar = {
            Column(Modifier.navigationBarsPadding().imePadding()) {
                // A blocked contact replaces the whole input area with the unblock row.
                if (isContactBlocked.value) {
                    Surface(color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("Você bloqueou este contato.", modifier = Modifier.weight(1f))
                            TextButton(onClick = showUnblockDialogAction(showUnblockDialog)) { Text("Desbloquear") }
                        }
                    }
                } else {
                    // Returns a composable lambda that is invoked immediately; it shares the text,
                    // reply, recording and typing state holders.
                    ChatScreenInputArea(
                        replyingToMessage, resolveSenderName, otherDisplayName, currentConv, isRecording,
                        audioRecorderHelper, viewModel, otherUserId, recordingAmplitudes, context, recordingJob,
                        recordingSeconds, scope, conversationId, clipboardImageUri, showKeyboardAndFocusInput,
                        hideKeyboard, scrollToBottomSmoothly, showEmojiStickerSheet, editTextRef, textInput,
                        lastTypingSentTime, typingDebounceJob, showAttachmentSheet, cameraInitialMode, showCameraDialog
                    )()
                }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // The "pattern:" prefix selects the drawn canvas; any other value is treated as a
            // local file path.
            currentWallpaper.value?.let { wp ->
                if (wp.startsWith("pattern:")) ChatWallpaperCanvas(wp, Modifier.fillMaxSize())
                else AsyncImage(model = File(wp), contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            }
            // Remembered without keys, so each list item gets stable callback instances. They
            // capture state holders, not values, so they still see current state.
            val onReply = remember { ReplyingToMessageSetter(showKeyboardAndFocusInput, replyingToMessage) }
            val onHeart = remember { HeartReactionToggle(viewModel) }
            val onLongPress = remember { MessageActionTargetSetter(messageActionTarget) }
            val onImageClick = remember { ViewingImageSetter(viewingImageBase64) }
            val onVideoClick = remember { ViewingVideoSetter(viewingVideoMessage) }
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 8.dp)
            ) {
                // Keying items by message id keeps each bubble's state attached to its message
                // when the list shifts.
                items(messages.value, key = MessageIdSelector) { msg ->
                    MessageBubble(
                        message = msg,
                        isGroup = isGroup,
                        senderName = if (isGroup && !msg.isSent) resolveSenderName(msg.senderId) else null,
                        repliedMessage = msg.replyToId?.let { rid -> messages.value.firstOrNull { it.id == rid } },
                        onReply = onReply,
                        onDoubleTap = onHeart,
                        onLongPress = onLongPress,
                        audioPlayerHelper = audioPlayerHelper,
                        isStarred = msg.id in starredIds.value,
                        onImageClick = onImageClick,
                        onVideoClick = onVideoClick,
                        onViewOnceClick = { viewingViewOnce.value = it }
                    )
                }
            }
            // The badge appears only while the count is positive.
            if (showScrollToBottomButton.value) {
                SmallFloatingActionButton(
                    onClick = scrollToBottomSmoothly,
                    modifier = Modifier.align(Alignment.BottomEnd).padding(12.dp)
                ) {
                    BadgedBox(badge = { if (unreadBelowCount.intValue > 0) Badge { Text("${unreadBelowCount.intValue}") } }) {
                        Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Ir para o fim")
                    }
                }
            }
        }
    }

    // ── Diálogos ──
    if (showContactProfile.value) ContactProfileDialog(
        showContactProfile, conversationId, otherUserId, otherDisplayName, currentConv, groupMembers, messages, audioPlayerHelper,
        viewModel, isConvLocked, isConvMuted, isContactBlocked, viewingImageBase64, viewingVideoMessage, onBack, onCall, scope
    )
    // The sheet receives its visibility holder and decides itself whether to show.
    ChatAttachmentSheet(showAttachmentSheet, scope, context, viewModel, conversationId, otherUserId)
    if (showCameraDialog.value) {
        // The callback returns the captured file, its type, caption and view-once flag.
        com.valvavo.app.ui.camera.CustomCameraDialog(cameraInitialMode.value, { showCameraDialog.value = false }) { file, type, caption, viewOnce ->
            scope.launch(Dispatchers.IO) {
                // Video notes go through their own send path. Other media send with a blank
                // caption as null, plus the file's name and length.
                if (type == "video_note") viewModel.sendVideoNote(conversationId, file, otherUserId)
                else viewModel.sendMediaMessage(conversationId, file.absolutePath, type, caption.ifBlank { null }, file.name, file.length(), otherUserId, isViewOnce = viewOnce)
            }
        }
    }
    // Each viewer receives the state holder that opens it.
    FullscreenImageViewer(viewingImageBase64, viewModel, conversationId, otherUserId, app, prefs, scope, context)
    FullscreenVideoPlayer(viewingVideoMessage)
    ViewOnceViewer(viewingViewOnce, viewModel)
    // Receives a fresh ReplyingToMessageSetter on each recomposition, unlike the remembered one
    // used by the list.
    MessageActionSheet(
        messageActionTarget, starredIds, conversations, ReplyingToMessageSetter(showKeyboardAndFocusInput, replyingToMessage),
        viewModel, conversationId, otherUserId, scope, context, app, prefs
    )
    // Confirming runs ClearConversationAction, which also receives the dialog flag.
    if (showClearDialog.value) {
        AlertDialog(
            onDismissRequest = HideClearDialogAction(showClearDialog),
            title = { Text("Limpar conversa") },
            text = { Text("Apagar todas as mensagens desta conversa?") },
            confirmButton = { TextButton(onClick = ClearConversationAction(viewModel, conversationId, otherUserId, context, showClearDialog)) { Text("Limpar") } },
            dismissButton = { TextButton(onClick = HideClearDialogAction(showClearDialog)) { Text("Cancelar") } }
        )
    }
    if (showWallpaperDialog.value) {
        AlertDialog(
            onDismissRequest = { showWallpaperDialog.value = false },
            title = { Text("Papel de parede") },
            text = {
                LazyColumn {
                    // Each preset row persists the preset id and updates currentWallpaper so the
                    // background redraws at once.
                    items(WALLPAPER_PATTERNS) { preset ->
                        ListItem(
                            headlineContent = { Text(preset.name) },
                            supportingContent = { Text(preset.description) },
                            leadingContent = { Box(Modifier.size(32.dp).background(preset.previewColor, CircleShape)) },
                            modifier = Modifier.clickable {
                                prefs.setChatWallpaper(conversationId, preset.id)
                                currentWallpaper.value = preset.id
                                showWallpaperDialog.value = false
                            }
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { showWallpaperDialog.value = false; wallpaperLauncher.launch("image/*") }) { Text("Da galeria") }
            },
            dismissButton = {
                TextButton(onClick = {
                    prefs.setChatWallpaper(conversationId, null)
                    currentWallpaper.value = prefs.getChatWallpaper(conversationId)
                    showWallpaperDialog.value = false
                }) { Text("Padrão") }
            }
        )
    }
    // The public key is read from the loaded conversation; it is null until that conversation is
    // present.
    if (showCryptoInfoDialog.value) {
        val publicKey = currentConv.value?.otherPublicKey
        AlertDialog(
            onDismissRequest = HideCryptoInfoDialogAction(showCryptoInfoDialog),
            title = { Text("Info de criptografia") },
            text = {
                Column {
                    // The label depends only on whether the trimmed server URL begins with
                    // "https", ignoring case.
                    Text(
                        if (prefs.serverUrl.trim().startsWith("https", ignoreCase = true)) "Conexão com o servidor protegida por TLS (HTTPS/WSS)."
                        else "Conexão com o servidor sem TLS."
                    )
                    // A missing or blank key shows a notice; otherwise the fingerprint from
                    // publicKeyFingerprint is shown.
                    Text(
                        if (publicKey.isNullOrBlank()) "$otherDisplayName não publicou uma chave pública."
                        else "Impressão digital da chave pública de $otherDisplayName:\n" + publicKeyFingerprint(publicKey),
                        modifier = Modifier.padding(top = 8.dp)
                    )
                }
            },
            confirmButton = { TextButton(onClick = HideCryptoInfoDialogAction(showCryptoInfoDialog)) { Text("OK") } }
        )
    }
    // Groups use groupTitle, falling back to the display name when it is null; direct chats always
    // use the display name.
    if (showMuteDialog.value) {
        MuteNotificationDialog(
            conversationTitle = currentConv.value?.groupTitle.takeIf { isGroup } ?: otherDisplayName,
            onDismiss = { showMuteDialog.value = false },
            onConfirm = { mutedUntil ->
                prefs.setConversationMutedUntil(conversationId, mutedUntil)
                isConvMuted.value = true
                showMuteDialog.value = false
                scope.launch(Dispatchers.IO, block = MuteConversationTask(app, conversationId))
            }
        )
    }
    // The confirm action receives prefs, the connection app object and isContactBlocked so it can
    // update the flag after unblocking.
    if (showUnblockDialog.value) {
        AlertDialog(
            onDismissRequest = { showUnblockDialog.value = false },
            title = { Text("Desbloquear contato") },
            text = { Text("Desbloquear $otherDisplayName para voltar a trocar mensagens e chamadas?") },
            confirmButton = { TextButton(onClick = UnblockConfirmAction(scope, showUnblockDialog, app, otherUserId, prefs, context, isContactBlocked)) { Text("Desbloquear") } },
            dismissButton = { TextButton(onClick = { showUnblockDialog.value = false }) { Text("Cancelar") } }
        )
    }
}

/** SHA-256 da chave pública, primeiros 16 bytes em grupos de 4 dígitos hexadecimais. */
internal fun publicKeyFingerprint(publicKey: String): String =
    java.security.MessageDigest.getInstance("SHA-256").digest(publicKey.trim().toByteArray())
        .take(16).joinToString("") { "%02X".format(it) }.chunked(4).joinToString(" ")
