/*
 * Callable that puts a new value from generateRandom8Digits into the shared virtualNumber state
 * and shows a short toast naming it.
 */
package com.valvavo.app.ui.auth

// Helper class for generating random virtual number
internal class GenerateVirtualNumberAction(
    private val context: android.content.Context,
    private val virtualNumber: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        virtualNumber.value = generateRandom8Digits()
        // Reads the state back after the write, so the toast shows the new number.
        android.widget.Toast.makeText(context, "Novo número virtual gerado: " + virtualNumber.value, android.widget.Toast.LENGTH_SHORT).show()
    }
}
