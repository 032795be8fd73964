/*
 * Returns the progress of the state captured at construction, which must be Downloading, because
 * any other state makes the cast throw ClassCastException.
 */
package com.valvavo.app.ui.common

import com.valvavo.app.data.remote.UpdateDownloadState

internal class DownloadProgressProvider(private val state: UpdateDownloadState) : () -> Float {
    override fun invoke(): Float = (state as UpdateDownloadState.Downloading).progress
}
