/*
 * Chains audio playback: when one message's audio finishes, its id is looked up in the current
 * message list, and the first later audio message that is not deleted starts playing.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.State
import com.valvavo.app.data.local.entity.MessageEntity
import com.valvavo.app.media.AudioPlayerHelper

class AudioAutoplayOnComplete(
    private val audioPlayerHelper: AudioPlayerHelper,
    private val messages: State<List<MessageEntity>>
) : (String) -> Unit {

    // Plays the next non-deleted audio message after the one that finished.
    override fun invoke(completedId: String) {
        val idx = messages.value.indexOfFirst { it.id == completedId }
        // Returns when the id is absent or belongs to the last entry.
        if (idx == -1 || idx >= messages.value.size - 1) return
        val nextAudio = messages.value
            .subList(idx + 1, messages.value.size)
            .firstOrNull { it.messageType == "audio" && !it.isDeleted }
        if (nextAudio != null) audioPlayerHelper.playAudio(nextAudio.id, nextAudio.content)
        return
    }

}
