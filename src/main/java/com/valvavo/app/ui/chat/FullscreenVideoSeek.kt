package com.valvavo.app.ui.chat

import android.widget.VideoView
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class FullscreenVideoSeek(
    private val durationDelegate: MutableIntState,
    private val currentPositionDelegate: MutableIntState,
    private val videoViewRefDelegate: MutableState<VideoView?>,
) : (Float) -> Unit {
    override fun invoke(progress: Float) {
        // Progress is a fraction of the duration, e.g. 0.25 of 80000 ms gives 20000; truncated
        // toward zero.
        val seekPos = (progress * durationDelegate.intValue).toInt()
        // The position state updates even when no view is attached yet, so the UI still reflects
        // the seek.
        currentPositionDelegate.intValue = seekPos
        videoViewRefDelegate.value?.seekTo(seekPos)
    }
}
