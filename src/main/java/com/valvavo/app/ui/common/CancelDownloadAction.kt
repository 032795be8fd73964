/*
 * A stateless click callback that calls AppUpdateManager.cancelDownload, with one shared object
 * serving every caller.
 */
package com.valvavo.app.ui.common

import com.valvavo.app.data.remote.AppUpdateManager

internal object CancelDownloadAction : () -> Unit {
    override fun invoke() = AppUpdateManager.cancelDownload()
}
