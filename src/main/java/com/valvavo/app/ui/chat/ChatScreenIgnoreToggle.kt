/*
 * Returns a Boolean callback that ignores its argument and does nothing.
 */
package com.valvavo.app.ui.chat

internal fun ignoreToggle(): (Boolean) -> Unit = { }
