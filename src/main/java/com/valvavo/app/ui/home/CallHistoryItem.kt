/*
 * Renders one call-log row from a stored call record. The name shown is a nickname from
 * preferences when one is saved, otherwise the display name, otherwise the username. The direction
 * and status choose the arrow icon and its colour, and a missed call also turns the name red. The
 * time comes from formatListTime, with the duration appended as minutes:seconds when it is
 * positive.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.entity.CallRecordEntity
import com.valvavo.app.ui.common.UserAvatarView

/**
 * One row of the call history: avatar, name, direction/missed mark with time and duration, and a
 * button that calls the contact back.
 */
@Composable
internal fun CallHistoryItem(record: CallRecordEntity, onClick: () -> Unit) {
    // A saved nickname wins. Without one, a blank display name falls back to the username.
    val name = ValvaVoApp.instance.preferencesManager.getContactCustomName(record.contactUserId)
        ?: record.contactDisplayName.ifBlank { record.contactUsername }
    // An incoming call that was not completed counts as missed.
    val missed = !record.isOutgoing && record.status != "completed"
    // Outgoing calls get a green made-call arrow, missed incoming calls a red missed arrow, and
    // completed incoming calls a green received arrow.
    val (icon, tint) = when {
        record.isOutgoing -> Icons.Default.CallMade to Color(0xFF25D366)
        missed -> Icons.Default.CallMissed to Color(0xFFEF4444)
        else -> Icons.Default.CallReceived to Color(0xFF25D366)
    }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        UserAvatarView(avatarUrl = record.contactAvatarUrl, displayName = name, size = 48.dp, fontSize = 18.sp)
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
                color = if (missed) Color(0xFFEF4444) else MaterialTheme.colorScheme.onSurface
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = tint)
                Spacer(modifier = Modifier.width(4.dp))
                // Example: 125 seconds gives " • 2:05", since 125 / 60 = 2 and 125 % 60 = 5,
                // padded to two digits. Zero or a negative duration adds nothing.
                val duration = if (record.durationSeconds > 0) {
                    " • %d:%02d".format(record.durationSeconds / 60, record.durationSeconds % 60)
                } else ""
                Text(
                    text = formatListTime(record.timestamp) + duration,
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        // Only this call-back button uses onClick; the row itself has no click handler.
        IconButton(onClick = onClick) {
            Icon(Icons.Default.Call, contentDescription = "Ligar", tint = MaterialTheme.colorScheme.primary)
        }
    }
}
