/*
 * Returns another no-op callback; calling it has no effect.
 */
package com.valvavo.app.ui.chat

internal fun emptyAlternateAction(): () -> Unit = { }
