/*
 * Callable that clears focus and then sends the current virtualNumber text to
 * AuthViewModel.requestVirtualNumberCode.
 */
package com.valvavo.app.ui.auth

// Helper class for requesting virtual number code
internal class RequestVirtualNumberCodeAction(
    private val focusManager: androidx.compose.ui.focus.FocusManager,
    private val viewModel: AuthViewModel,
    private val virtualNumber: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        focusManager.clearFocus()
        // The state is read when invoked, not when constructed, so the latest entered or generated
        // number is sent.
        viewModel.requestVirtualNumberCode(virtualNumber.value)
    }
}
