/*
 * Hosts the app's Compose content and chooses between the navigation graph and a biometric lock
 * screen, based on an observable unlock flag. Incoming intents are parked in an observable slot,
 * which the navigation graph reads and clears once it has acted on them. Intents opened from the
 * contacts app are first enriched by querying the contacts provider. While the activity lives,
 * preference flows drive the screenshot-blocking window flag and the light, dark or system theme.
 * Missing audio and notification permissions are requested on every creation, and the result is
 * not acted on.
 */
package com.valvavo.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.ContactsContract
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import androidx.navigation.compose.rememberNavController
import com.valvavo.app.data.remote.AppUpdateManager
import com.valvavo.app.sync.ContactSyncHelper
import com.valvavo.app.ui.common.UpdateBanner
import com.valvavo.app.ui.navigation.ValvaVoNavGraph
import com.valvavo.app.ui.theme.ValvaVoTheme
import com.valvavo.app.util.BiometricHelper
import kotlinx.coroutines.launch

// Conteúdo do botão de desbloqueio por biometria
internal val unlockButtonContent: @Composable RowScope.() -> Unit = {
    Text("Desbloquear com Biometria", color = Color.White)
}

/**
 * Única activity do app (singleTop). Mostra o grafo de navegação no tema escolhido; as Intents das
 * notificações (conversa, chamada, aba de chamadas) e das entradas do ValvaVo na agenda chegam por
 * onCreate/onNewIntent e são entregues ao grafo. Com o bloqueio por biometria ativo, o conteúdo só
 * aparece depois de desbloquear.
 */
class MainActivity : FragmentActivity() {

    // Intent ainda não tratada pelo grafo de navegação
    private val pendingIntent = mutableStateOf<Intent?>(null)
    /**
     * Starts true and is overwritten in onCreate from the biometric preference before any content
     * is set; once it turns true, setContent swaps the lock screen for the app content.
     */
    private val isUnlocked = mutableStateOf(true)

    // Notificações (Android 13+) e microfone para chamadas e áudios; o app segue mesmo se negadas
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = (application as ValvaVoApp).preferencesManager

        // A recreated activity keeps the same launch intent, so only a fresh start hands it to the
        // graph, which stops a recreation from acting on it a second time.
        if (savedInstanceState == null) pendingIntent.value = withPhoneBookEntry(intent)
        // This runs on every onCreate, so with biometrics enabled the activity also starts locked
        // again after a recreation.
        isUnlocked.value = !prefs.isBiometricEnabled

        // Bloqueio de capturas de tela acompanha a preferência
        lifecycleScope.launch {
            // The flow is collected in lifecycleScope for the whole life of the activity, so
            // toggling the preference adds or clears FLAG_SECURE on the live window without a
            // restart.
            prefs.blockScreenshotsFlow.collect { block ->
                if (block) {
                    window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
                } else {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        }

        requestMissingPermissions()

        setContent {
            val theme by prefs.themeFlow.collectAsState()
            val palette by prefs.paletteFlow.collectAsState()
            // Only the exact strings "dark" and "light" force a mode; any other stored value
            // follows the system setting.
            val darkTheme = when (theme) {
                "dark" -> true
                "light" -> false
                else -> isSystemInDarkTheme()
            }
            ValvaVoTheme(darkTheme = darkTheme, palette = palette) {
                if (isUnlocked.value) {
                    AppContent()
                } else {
                    LockScreen()
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // setIntent keeps getIntent in step with the newest intent. Writing pendingIntent
        // recomposes AppContent, so the graph sees the intent even though the activity instance is
        // reused.
        pendingIntent.value = withPhoneBookEntry(intent)
    }

    /**
     * Entradas do ValvaVo na agenda (gravadas pelo ContactSyncHelper): o app de contatos as abre com
     * ACTION_VIEW na linha de dados, com o MIME type da entrada. O id do usuário (data1) e o nome do
     * contato viram os extras que o grafo lê; a entrada de chamada liga direto.
     */
    private fun withPhoneBookEntry(intent: Intent): Intent {
        val type = intent.type
        // Any intent that is not a VIEW with one of the two contact-entry MIME types passes
        // through unchanged, and so does one without a data URI.
        if (intent.action != Intent.ACTION_VIEW || (type != ContactSyncHelper.MIME_CHAT && type != ContactSyncHelper.MIME_CALL)) return intent
        // The data URI points at a row of the contacts Data table; if the query returns null or no
        // row, no extras are added and the intent comes back as it was.
        contentResolver.query(intent.data ?: return intent, arrayOf(ContactsContract.Data.DATA1, ContactsContract.Data.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) {
                // The extras are written onto the same Intent object that is returned. For
                // example, an entry with MIME_CALL gets isVoiceCall true and one with MIME_CHAT
                // gets false.
                intent.putExtra("targetUserId", cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DATA1)))
                    .putExtra("targetDisplayName", cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME)))
                    .putExtra("isVoiceCall", type == ContactSyncHelper.MIME_CALL)
            }
        }
        return intent
    }

    @Composable
    private fun AppContent() {
        val context = LocalContext.current
        // While the update state is null, the banner's update click does nothing, because
        // startUpdate only runs inside let.
        val updateInfo by AppUpdateManager.updateState.collectAsState()
        Column(modifier = Modifier.fillMaxSize()) {
            UpdateBanner(
                info = updateInfo,
                onUpdateClick = { updateInfo?.let { AppUpdateManager.startUpdate(context, it) } },
                onDismiss = { AppUpdateManager.dismiss() }
            )
            // A weight of 1 gives the graph all the height left below the banner.
            Box(modifier = Modifier.weight(1f)) {
                // Clearing the slot in onIntentHandled keeps the same intent from being acted on
                // again when this recomposes.
                ValvaVoNavGraph(
                    navController = rememberNavController(),
                    pendingIntent = pendingIntent.value,
                    onIntentHandled = { pendingIntent.value = null }
                )
            }
        }
    }

    @Composable
    private fun LockScreen() {
        // Abre o diálogo de biometria assim que a tela de bloqueio aparece
        LaunchedEffect(Unit) { unlock() }
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier.fillMaxSize().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Icon(Icons.Default.Lock, contentDescription = null, tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(72.dp))
                Spacer(Modifier.height(16.dp))
                Text("ValvaVo bloqueado", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onBackground)
                Spacer(Modifier.height(8.dp))
                Text("Use sua biometria para abrir o app.", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(32.dp))
                // The button lets the user retry after a dismissed or failed prompt, because the
                // LaunchedEffect above fires only when the lock screen enters composition.
                Button(onClick = { unlock() }, content = unlockButtonContent)
            }
        }
    }

    /**
     * Success sets isUnlocked, which replaces the lock screen with AppContent on the next
     * recomposition; an error only shows a short toast, and the screen stays locked.
     */
    private fun unlock() {
        BiometricHelper.authenticate(
            activity = this,
            title = "Desbloquear ValvaVo",
            subtitle = "Confirme sua identidade para continuar",
            onSuccess = { isUnlocked.value = true },
            onError = { message -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show() }
        )
    }

    private fun requestMissingPermissions() {
        val wanted = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS exists only from Android 13, so on older versions the list holds
            // just RECORD_AUDIO.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
        }
        val missing = wanted.filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        // Only permissions not yet granted are requested, and nothing is launched when every
        // wanted one is already held.
        if (missing.isNotEmpty()) permissionLauncher.launch(missing.toTypedArray())
    }
}
