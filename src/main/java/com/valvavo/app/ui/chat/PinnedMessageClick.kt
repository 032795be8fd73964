/*
 * Finds the pinned id in the loaded list when the user clicks, then either animates the list to it
 * or shows a toast.
 */
package com.valvavo.app.ui.chat

import android.widget.Toast
import androidx.compose.runtime.State
import com.valvavo.app.data.local.entity.MessageEntity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Scrolls the list to the pinned message, or tells the user it is not among the loaded messages.
internal class PinnedMessageClick(
    private val scope: CoroutineScope,
    private val context: android.content.Context,
    private val messages: State<List<MessageEntity>>,
    private val pinnedId: String,
    private val listState: androidx.compose.foundation.lazy.LazyListState
) : () -> Unit {
    override fun invoke() {
        // Reads the list's current value on each click; indexOfFirst gives -1 when no loaded
        // message has the pinned id.
        val targetIndex = messages.value.indexOfFirst { it.id == pinnedId }
        if (targetIndex >= 0) {
            // Scrolling suspends, so it runs in a coroutine launched on the given scope.
            scope.launch {
                com.valvavo.app.ui.chat.scrollToPinnedItem(listState, targetIndex)
            }
        } else {
            Toast.makeText(context, "Mensagem fixada não encontrada no histórico visível", Toast.LENGTH_SHORT).show()
        }
    }
}
