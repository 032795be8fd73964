/*
 * Returns a no-op callback for actions that should do nothing.
 */
package com.valvavo.app.ui.chat

internal fun emptyAction(): () -> Unit = { }
