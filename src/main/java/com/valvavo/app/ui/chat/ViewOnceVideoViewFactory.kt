/*
 * Builds a VideoView from the file held in the shared state and loops playback once the media
 * player is prepared.
 */
package com.valvavo.app.ui.chat

import android.content.Context
import android.widget.VideoView
import androidx.compose.runtime.MutableState
import java.io.File

internal class ViewOnceVideoViewFactory(
    private val videoFile: MutableState<File?>,
) : (Context) -> VideoView {
    override fun invoke(ctx: Context): VideoView = VideoView(ctx).apply {
        // The state must already hold a file when invoke runs, otherwise the !! throws.
        setVideoPath(videoFile.value!!.absolutePath)
        setOnPreparedListener { player ->
            player.isLooping = true
            start()
        }
    }
}
