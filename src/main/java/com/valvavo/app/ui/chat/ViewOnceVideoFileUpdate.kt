/*
 * Sets the state to the given file, on the caller's thread.
 */
package com.valvavo.app.ui.chat

import androidx.compose.runtime.MutableState

import java.io.File

internal suspend fun viewOnceVideoFileUpdate(file: File, videoFile: MutableState<File?>) { videoFile.value = file }
