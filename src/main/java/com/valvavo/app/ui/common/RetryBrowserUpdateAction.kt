/*
 * A click callback that passes its context and update info to AppUpdateManager.startBrowserUpdate,
 * the same call BrowserUpdateAction makes.
 */
package com.valvavo.app.ui.common

import android.content.Context
import com.valvavo.app.data.remote.AppUpdateManager
import com.valvavo.app.data.remote.UpdateInfo

internal class RetryBrowserUpdateAction(
    private val context: Context,
    private val updateInfo: UpdateInfo
) : () -> Unit {
    override fun invoke() = AppUpdateManager.startBrowserUpdate(context, updateInfo)
}
