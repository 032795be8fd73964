/*
 * Seek callback that turns a progress fraction into a position within duration, then updates the
 * position state and the video view.
 */
package com.valvavo.app.ui.chat

import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class FullscreenVideoSeek(
    private val duration: MutableIntState,
    private val currentPosition: MutableIntState,
    private val videoViewRef: MutableState<VideoView?>,
) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        // The fraction scales duration and is cut down to an Int, e.g. 0.25 of 80000 gives 20000.
        val seekPos = (progress * duration.intValue).toInt()
        currentPosition.intValue = seekPos
        // The position state is already set, so with no view attached only the state moves.
        videoViewRef.value?.seekTo(seekPos)
    }
}
