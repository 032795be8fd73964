package com.valvavo.app.ui.call

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.ui.common.UserAvatarView
import com.valvavo.app.util.ProximitySensorHelper
import com.valvavo.app.ui.theme.DangerRed
import com.valvavo.app.webrtc.CallState

/** Duração da chamada em mm:ss (ou h:mm:ss). */
internal fun formatCallDuration(totalSeconds: Int): String {
    val h = totalSeconds / 3600
    val m = (totalSeconds % 3600) / 60
    val s = totalSeconds % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}

/**
 * Tela da chamada de voz em curso: contato, estado ou duração, mudo, alto-falante e desligar.
 * Com o aparelho junto ao rosto (sensor de proximidade) e sem alto-falante a tela fica preta e
 * ignora toques. Sai quando a chamada termina.
 */
@Composable
fun ActiveCallScreen(
    viewModel: CallViewModel,
    onBack: () -> Unit
) {
    val callInfo = viewModel.callInfo.collectAsState()
    val callState = viewModel.callState.collectAsState()
    val duration = viewModel.durationSeconds.collectAsState()
    val isMuted = viewModel.isMuted.collectAsState()
    val isSpeaker = viewModel.isSpeaker.collectAsState()
    val isNearEar = remember { mutableStateOf(false) }
    val context = LocalContext.current

    BackHandler(onBack = onBack)

    // Chamada encerrada (ou já limpa) fecha a tela
    LaunchedEffect(callState.value, callInfo.value) {
        if (callState.value == CallState.ENDED || callInfo.value == null) onBack()
    }

    DisposableEffect(Unit) {
        val proximity = ProximitySensorHelper(context)
        proximity.onProximityChanged = { near -> isNearEar.value = near }
        proximity.startListening()
        onDispose { proximity.stopListening() }
    }

    val info = callInfo.value
    val name = info?.contactDisplayName ?: ""
    val statusText = when (callState.value) {
        CallState.CONNECTED -> formatCallDuration(duration.value)
        CallState.RINGING -> if (info?.isOutgoing == true) "Chamando..." else "Conectando..."
        CallState.RECONNECTING -> "Reconectando..."
        CallState.ENDED -> "Chamada encerrada"
        CallState.IDLE -> "Conectando..."
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
            Column(
                modifier = Modifier.fillMaxSize().padding(vertical = 64.dp, horizontal = 24.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Chamada de voz", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(32.dp))
                UserAvatarView(
                    avatarUrl = info?.contactAvatarUrl,
                    displayName = name.ifBlank { "?" },
                    size = 120.dp,
                    fontSize = 44.sp
                )
                Spacer(Modifier.height(20.dp))
                Text(name, fontSize = 26.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.onSurface)
                if (!info?.contactUsername.isNullOrBlank()) {
                    Text("@${info?.contactUsername}", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Spacer(Modifier.height(12.dp))
                Text(statusText, fontSize = 18.sp, color = MaterialTheme.colorScheme.primary)
                Spacer(Modifier.weight(1f))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CallControlButton(
                        icon = if (isMuted.value) Icons.Default.MicOff else Icons.Default.Mic,
                        label = if (isMuted.value) "Ativar microfone" else "Mudo",
                        active = isMuted.value,
                        onClick = { viewModel.toggleMute() }
                    )
                    CallControlButton(
                        icon = Icons.Default.CallEnd,
                        label = "Desligar",
                        active = true,
                        activeColor = DangerRed,
                        onClick = { viewModel.hangupCall() }
                    )
                    CallControlButton(
                        icon = Icons.AutoMirrored.Filled.VolumeUp,
                        label = "Alto-falante",
                        active = isSpeaker.value,
                        onClick = { viewModel.toggleSpeaker() }
                    )
                }
            }
        }
        // Tela "desligada" junto ao ouvido: evita toques acidentais com o rosto
        if (isNearEar.value && !isSpeaker.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            )
        }
    }
}

@Composable
internal fun CallControlButton(
    icon: ImageVector,
    label: String,
    active: Boolean,
    onClick: () -> Unit,
    activeColor: Color = MaterialTheme.colorScheme.primary
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        IconButton(
            onClick = onClick,
            modifier = Modifier.size(68.dp),
            colors = IconButtonDefaults.iconButtonColors(
                containerColor = if (active) activeColor else MaterialTheme.colorScheme.surfaceVariant,
                contentColor = if (active) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
            )
        ) {
            Icon(icon, contentDescription = label, modifier = Modifier.size(30.dp))
        }
        Spacer(Modifier.height(6.dp))
        Text(label, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
