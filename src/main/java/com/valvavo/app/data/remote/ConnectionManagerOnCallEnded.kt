/*
 * Saves an ended incoming call to the local database as a missed call, then shows a missed-call
 * notification that names the caller.
 */
package com.valvavo.app.data.remote

import com.valvavo.app.ValvaVoApp
import com.valvavo.app.data.local.entity.CallRecordEntity
import com.valvavo.app.notification.ValvaVoNotificationManager
import java.util.UUID

internal suspend fun ConnectionManager.handleCallEnded(callerId: String, callerDisplayName: String, callerUsername: String) {
        val db = ValvaVoApp.getInstance().database
        // Each event gets a new random id, so repeated events for the same caller each add their
        // own row, with zero duration and no avatar.
        val record = CallRecordEntity(
            id = UUID.randomUUID().toString(),
            contactUserId = callerId,
            contactDisplayName = callerDisplayName,
            contactUsername = callerUsername,
            contactAvatarUrl = null,
            isOutgoing = false,
            status = "missed",
            durationSeconds = 0,
            timestamp = System.currentTimeMillis()
        )
        db.callDao().insertCall(record)
        ValvaVoNotificationManager.showMissedCallNotification(context, callerDisplayName, callerId)
    }
