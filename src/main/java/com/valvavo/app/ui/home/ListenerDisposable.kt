/*
 * Returned from a DisposableEffect so that, when the effect is disposed, the given listener is
 * unregistered from the given ConnectionManager.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.DisposableEffectResult

import com.valvavo.app.data.remote.ConnectionManager
import com.valvavo.app.data.remote.WebSocketEventsListener

internal class ListenerDisposable(
    private val connMgr: ConnectionManager,
    private val listener: WebSocketEventsListener,
) : DisposableEffectResult {
    override fun dispose() = connMgr.unregisterListener(listener)
}
