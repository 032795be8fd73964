/*
 * Builds the app's navigation host and steers it from Android intents and from call state. The
 * start route comes from the stored login flag. Two effects then drive navigation. One reads a
 * pending intent and picks a path: the calls tab, an incoming call, a message notification, a
 * quick voice call, or opening a conversation with a user. It calls onIntentHandled on most of
 * these paths. The other watches the call view model and opens the incoming-call screen when an
 * inbound call starts ringing. The same view model instances are handed to every destination, so
 * screens share auth, chat, call and settings state.
 */
package com.valvavo.app.ui.navigation

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.navArgument
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.notification.ValvaVoNotificationManager
import com.valvavo.app.ui.auth.AuthViewModel
import com.valvavo.app.ui.call.CallViewModel
import com.valvavo.app.ui.chat.ChatViewModel
import com.valvavo.app.ui.home.HomeScreen
import com.valvavo.app.ui.settings.SettingsViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ValvaVo NavGraph - app navigation between screens.
 */
@Composable
fun ValvaVoNavGraph(
    navController: NavHostController,
    pendingIntent: android.content.Intent? = null,
    onIntentHandled: () -> Unit = {},
    authViewModel: AuthViewModel = viewModel(),
    chatViewModel: ChatViewModel = viewModel(),
    callViewModel: CallViewModel = viewModel(),
    settingsViewModel: SettingsViewModel = viewModel()
) {
    val prefs = ValvaVoApp.instance.preferencesManager
    // NavHost only applies the start route when the graph is first built, so a later change to
    // isLoggedIn does not move an existing back stack.
    val startDestination = if (prefs.isLoggedIn) "home" else "welcome"

    // Observar estado de chamada para navegar automaticamente
    val callState by callViewModel.callState.collectAsState()
    val callInfo by callViewModel.callInfo.collectAsState()
    val context = LocalContext.current
    // Holds the home tab index as Compose state and passes it to HomeScreen. It starts at 0, and
    // the "calls" intent sets it to 2, which recomposes the home screen with that tab. It uses
    // remember, so the value is lost if the activity is recreated.
    var requestedHomeTab by remember { androidx.compose.runtime.mutableIntStateOf(0) }

    // Lidar com Intent (Notificação, Atalho, etc.)
    androidx.compose.runtime.LaunchedEffect(pendingIntent) {
        // The effect is keyed on pendingIntent, so it runs again only when a different intent
        // object arrives. A null intent does nothing.
        val intent = pendingIntent ?: return@LaunchedEffect
        
        val openTab = intent.getStringExtra("openTab")
        if (openTab == "calls") {
            requestedHomeTab = 2
            // Navigates to home only when the user is not already there. launchSingleTop also
            // keeps a second home entry off the stack.
            if (navController.currentBackStackEntry?.destination?.route != "home") {
                navController.navigate("home") { launchSingleTop = true }
            }
            onIntentHandled()
            return@LaunchedEffect
        }


        val isIncomingCall = intent.getBooleanExtra("incomingCall", false)
        val autoAnswer = intent.getBooleanExtra("autoAnswer", false)
        val callerId = intent.getStringExtra("callerId")
        val callerName = intent.getStringExtra("callerName") ?: "Contato"
        val callerUsername = intent.getStringExtra("callerUsername") ?: ""
        val sdpStringParam = intent.getStringExtra("sdp")
        
        if (isIncomingCall) {
            // Primeiro configura a chamada no ViewModel para que os dados estejam disponíveis
            if (!callerId.isNullOrEmpty()) {
                // The caller data is set up before answering or navigating, so the call screens
                // have it. With a null or empty callerId this step is skipped, but navigation
                // still happens.
                callViewModel.prepareIncomingCall(callerId, callerName, callerUsername, sdp = sdpStringParam)
            }
            
            // For auto-answer, the ringtone and notification are stopped first. The call is then
            // answered, and only after that is the active call screen shown.
            if (autoAnswer) {
                // Para o som de toque e cancela notificação, já que o usuário clicou 'Atender'
                ValvaVoNotificationManager.stopIncomingRingtone()
                ValvaVoNotificationManager.cancelCallNotification(context)
                // Atende automaticamente — caminho se veio pelo botão "Atender" da notificação
                callViewModel.answerIncomingCall(sdpStringParam)
                if (navController.currentBackStackEntry?.destination?.route != "active_call") {
                    navController.navigate("active_call") { launchSingleTop = true }
                }
            } else {
                // Navega para tela visual requerendo atendimento
                if (navController.currentBackStackEntry?.destination?.route != "incoming_call" 
                    && navController.currentBackStackEntry?.destination?.route != "active_call") {
                    // This is skipped when an incoming or active call screen is already on top, so
                    // a repeated intent does not stack call screens.
                    navController.navigate("incoming_call")
                }
            }
            onIntentHandled()
            return@LaunchedEffect
        }

        val targetUserId = intent.getStringExtra("targetUserId")
        // With no target user, the intent is treated as a message notification. If conversationId
        // is also missing, nothing is opened and onIntentHandled is not called.
        if (targetUserId.isNullOrEmpty()) {
            // Se for notificação de mensagem
            val convId = intent.getStringExtra("conversationId")
            val senderName = intent.getStringExtra("senderName") ?: "Contato"
            if (!convId.isNullOrEmpty()) {
                // The user segment is the literal "unknown", and the sender name is URL-encoded.
                // For example, "Ana Luz" becomes "Ana%20Luz", so a space or slash cannot break the
                // chat/{convId}/{userId}/{name} pattern.
                if (navController.currentBackStackEntry?.destination?.route != "chat/$convId/unknown/${Uri.encode(senderName)}") {
                    navController.navigate("chat/$convId/unknown/${Uri.encode(senderName)}")
                }
                onIntentHandled()
            }
            return@LaunchedEffect
        }

        val isVoiceCallParam = intent.getBooleanExtra("isVoiceCall", false)
        val displayName = intent.getStringExtra("targetDisplayName") ?: "Contato"

        if (isVoiceCallParam) {
            // Chamada de voz rápida sem precisar abrir a tela de chat.
            callViewModel.startOutgoingCall(targetUserId, displayName, "", null)
            navController.navigate("active_call")
            onIntentHandled()
            return@LaunchedEffect
        }

        // Abre a conversa com o usuário alvo
        try {
            // Busca a conversa com o usuário
            val response = withContext(Dispatchers.IO) {
                fetchConversation(targetUserId)
            }
            // The app only navigates when the response succeeds and has a body. On failure, or on
            // a thrown exception, it stays where it is, but onIntentHandled below still runs.
            if (response.isSuccessful && response.body() != null) {
                val convDto = response.body()!!
                // For example, conversationId "c1", targetUserId "u9" and displayName "Bo" produce
                // the route "chat/c1/u9/Bo".
                navController.navigate("chat/${convDto.conversationId}/$targetUserId/${Uri.encode(displayName)}")
            }
        } catch (e: Exception) {
            // Ignorar erros ao abrir a conversa
        }
        onIntentHandled()
    }

    // Navegar para tela de chamada quando alguém ligar (se não estivermos aguardando atender na tela de chamada)
    androidx.compose.runtime.LaunchedEffect(callState, callInfo) {
        // This runs on every change to either flow. It reacts only when the call is ringing and
        // callInfo describes an incoming call, so outgoing ringing does not open this screen.
        if (callState == com.valvavo.app.webrtc.CallState.RINGING && callInfo != null && !callInfo!!.isOutgoing) {
            // Uma chamada entrante começou
            if (navController.currentBackStackEntry?.destination?.route != "incoming_call" && 
                navController.currentBackStackEntry?.destination?.route != "active_call") {
                // The soft keyboard is hidden and focus cleared before switching screens, so an
                // open keyboard from chat does not cover the incoming call screen. Failures here
                // are ignored and do not block navigation.
                try {
                    val activity = context as? android.app.Activity
                    val imm = context.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? android.view.inputmethod.InputMethodManager
                    imm?.hideSoftInputFromWindow((activity?.currentFocus)?.windowToken, 0)
                    activity?.currentFocus?.clearFocus()
                } catch (e: Exception) {
                    // Ignorar erros ao esconder teclado
                }
                navController.navigate("incoming_call")
            }
        }
    }

    // Forward navigation uses the Start transition pair, and back navigation (pop) uses the End
    // pair.
    NavHost(
        navController = navController,
        startDestination = startDestination,
        enterTransition = EnterFromStart,
        exitTransition = ExitToStart,
        popEnterTransition = EnterFromEnd,
        popExitTransition = ExitToEnd
    ) {
        // ==================== AUTH ====================
        composable("welcome") {
            WelcomeDestination(authViewModel, navController, this, it)
        }
        composable("virtual_number_auth") {
            VirtualNumberAuthRouteContent(authViewModel, navController)(this, it)
        }
        composable("login") {
            LoginDestination(authViewModel, navController).Content(this, it)
        }
        composable("register") {
            RegisterDestination(authViewModel, navController).Content(this, it)
        }
        composable("recovery") {
            RecoveryDestination(authViewModel, navController).Content(this, it)
        }

        // ==================== MAIN ====================
        composable("home") {
            // The requested tab index is read here on each recomposition, so a later "calls"
            // intent changes the tab even while home is already shown.
            HomeScreen(chatViewModel, callViewModel, requestedHomeTab, navController)
        }
        // All three path segments are declared as arguments with default settings, so they are
        // read as strings by the chat destination.
        composable("chat/{convId}/{userId}/{name}",
            arguments = listOf(
                navArgument("convId") {},
                navArgument("userId") {},
                navArgument("name") {}
            )
        ) {
            ChatDestination(chatViewModel, navController, callViewModel)(this, it)
        }

        // ==================== CALLS ====================
        composable("active_call") {
            ActiveCallDestination(callViewModel, navController)(this, it)
        }
        composable("incoming_call") {
            IncomingCallDestination(callViewModel, navController)(this, it)
        }

        // ==================== MISC ====================
        composable("search_contact") {
            SearchContactDestination(navController)(this, it)
        }
        composable("qr_code") {
            QrCodeRouteContent(navController)(this, it)
        }
        composable("settings") {
            SettingsRouteContent(navController, authViewModel)(this, it)
        }
        composable("backup_restore") {
            BackupRestoreRouteContent(settingsViewModel, navController)(this, it)
        }
    }
}
