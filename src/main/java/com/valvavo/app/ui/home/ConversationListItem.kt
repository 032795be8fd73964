/*
 * Renders one row of the conversation list. It takes the conversation at index i, looks up its
 * typing and recording flags by id, and asks the preferences whether it is locked. It then passes
 * these, with open and select callbacks, to ConversationItem and ends the row with a thin divider.
 */
package com.valvavo.app.ui.home

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.local.entity.ConversationEntity

@Composable
internal fun LazyItemScope.ConversationListItem(
    i: Int,
    items: List<ConversationEntity>,
    prefs: PreferencesManager,
    typingStatus: State<Map<String, Boolean>>,
    recordingAudioStatus: State<Map<String, Boolean>>,
    context: Context,
    onNavigateToChat: (String, String, String) -> Unit,
    selectedConvForAction: MutableState<ConversationEntity?>
) {
    val conv = items[i]
    // Only an explicit true counts, so an id missing from the map reads as not typing. The same
    // holds for recording.
    val isTyping = typingStatus.value[conv.id] == true
    val isRecording = recordingAudioStatus.value[conv.id] == true
    val isLocked = prefs.isConversationLocked(conv.id)
    // The select callback is remembered per conversation and rebuilt only when conv changes.
    ConversationItem(
        conv,
        isTyping,
        isRecording,
        isLocked,
        OpenConversationAction(isLocked, context, onNavigateToChat, conv),
        remember(conv) { SelectConversationForAction(conv, selectedConvForAction) },
    )
    Divider(thickness = 0.5.dp, color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
}
