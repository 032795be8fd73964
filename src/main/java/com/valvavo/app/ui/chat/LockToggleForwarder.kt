package com.valvavo.app.ui.chat

class LockToggleForwarder(
    private val onToggleLock: (Boolean) -> Unit,
) : Function1<Boolean, Unit> {
    /**
     * Passes the new lock flag to onToggleLock unchanged and adds no logic.
     */
    override fun invoke(locked: Boolean) {
        onToggleLock(locked)
    }
}
