/*
 * Bridges WebSocket events into HomeScreen's Compose state: status events refresh or patch
 * statusesList and activeStatusViewerList, version notices go to AppUpdateManager, and all other
 * events are ignored. Status update, reaction and view handlers launch on scope with
 * Dispatchers.Main, so their state writes happen on the main thread. Both lists are shared with
 * the screen and with the package-level helpers called here.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState
import com.google.gson.JsonObject
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.data.remote.ApiService
import com.valvavo.app.data.remote.AppUpdateManager
import com.valvavo.app.data.remote.WebSocketEventsListener
import com.valvavo.app.data.remote.model.StatusDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** WebSocket listener for HomeScreen: reloads statuses on connect/update, applies status reactions and views, and forwards version notices. */
class HomeScreenWebSocketListener(
    private val scope: CoroutineScope,
    private val apiService: ApiService,
    private val statusesList: MutableState<List<StatusDto>>,
    private val activeStatusViewerList: MutableState<List<StatusDto>?>,
) : WebSocketEventsListener {
    /**
     * Reloads statuses on each connection; unlike the handlers below, this calls loadStatuses
     * directly rather than launching on Dispatchers.Main.
     */
    override fun onConnected() {
        loadStatuses(scope, apiService, statusesList, activeStatusViewerList)
    }
    override fun onDisconnected() {}
    override fun onMessageReceived(message: MessageEntity) {}
    override fun onTyping(conversationId: String, userId: String, username: String, isTyping: Boolean, displayName: String?) {}
    override fun onCallRinging(fromUserId: String) {}
    override fun onIncomingCall(callerId: String, callerUsername: String, callerDisplayName: String, callerAvatarUrl: String?, sdp: String) {}
    override fun onCallAnswered(calleeId: String, sdp: String) {}
    override fun onCallRejected(fromUserId: String, reason: String) {}
    override fun onCallEnded(fromUserId: String) {}
    override fun onIceCandidateReceived(fromUserId: String, candidate: JsonObject) {}
    override fun onStatusUpdated() {
        scope.launch(Dispatchers.Main) {
            // The four-argument call resolves to the package-level onStatusUpdated, not this
            // no-argument override, so it does not recurse.
            onStatusUpdated(scope, apiService, statusesList, activeStatusViewerList)
        }
    }
    override fun onStatusReaction(statusId: String, fromUserId: String, fromUsername: String, emoji: String, displayName: String?, avatarUrl: String?) {
        scope.launch(Dispatchers.Main) {
            // Null display name and avatar URL become empty strings because the helper takes
            // non-null values; its argument order differs from this callback's.
            onStatusReaction(fromUserId, fromUsername, displayName.orEmpty(), avatarUrl.orEmpty(), emoji, statusesList, statusId, activeStatusViewerList)
        }
    }
    override fun onStatusView(statusId: String, fromUserId: String, fromUsername: String, displayName: String?, avatarUrl: String?) {
        scope.launch(Dispatchers.Main) {
            // Same null-to-empty mapping and reordered arguments as for reactions.
            onStatusView(fromUserId, fromUsername, displayName.orEmpty(), avatarUrl.orEmpty(), statusesList, statusId, activeStatusViewerList)
        }
    }
    override fun onMessageAck(messageId: String, clientMessageId: String?, status: String) {}
    override fun onMessageReceipt(messageId: String, status: String, userId: String) {}
    /**
     * Only forwarded; no Compose state changes here.
     */
    override fun onVersionStatus(isUpdateAvailable: Boolean, isMandatory: Boolean, latestVersion: String, latestVersionCode: Int, downloadUrl: String, message: String) {
        AppUpdateManager.setUpdateFromWebSocket(isUpdateAvailable, isMandatory, latestVersion, latestVersionCode, downloadUrl, message)
    }
}
