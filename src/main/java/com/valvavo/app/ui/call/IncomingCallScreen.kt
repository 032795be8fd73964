package com.valvavo.app.ui.call

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.ui.common.UserAvatarView
import com.valvavo.app.ui.theme.DangerRed
import com.valvavo.app.ui.theme.SuccessGreen
import com.valvavo.app.webrtc.CallState

/**
 * Chamada recebida tocando: quem liga, atender ou recusar. Se quem ligou desistir, a tela fecha.
 */
@Composable
fun IncomingCallScreen(
    viewModel: CallViewModel,
    onAccept: () -> Unit,
    onDecline: () -> Unit
) {
    val callInfo = viewModel.callInfo.collectAsState()
    val callState = viewModel.callState.collectAsState()

    // Sem chamada tocando (quem ligou desligou ou ela já foi limpa) não há o que atender
    LaunchedEffect(callState.value, callInfo.value) {
        if (callInfo.value == null || callState.value == CallState.ENDED || callState.value == CallState.IDLE) onDecline()
    }

    val info = callInfo.value
    val name = info?.contactDisplayName ?: ""

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(
            modifier = Modifier.fillMaxSize().padding(vertical = 64.dp, horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("Chamada de voz recebida", fontSize = 14.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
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
            Text("Tocando...", fontSize = 18.sp, color = MaterialTheme.colorScheme.primary)
            Spacer(Modifier.weight(1f))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                CallControlButton(
                    icon = Icons.Default.CallEnd,
                    label = "Recusar",
                    active = true,
                    activeColor = DangerRed,
                    onClick = {
                        viewModel.rejectIncomingCall()
                        onDecline()
                    }
                )
                CallControlButton(
                    icon = Icons.Default.Call,
                    label = "Atender",
                    active = true,
                    activeColor = SuccessGreen,
                    onClick = {
                        viewModel.answerIncomingCall()
                        onAccept()
                    }
                )
            }
        }
    }
}
