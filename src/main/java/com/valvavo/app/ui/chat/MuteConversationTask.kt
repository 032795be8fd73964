/*
 * Marks one conversation as muted in the local database through the conversation DAO, as a suspend
 * block run in a coroutine.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.ValvaVoApp
import kotlinx.coroutines.CoroutineScope

class MuteConversationTask(
    private val app: ValvaVoApp,
    private val conversationId: String
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val dao = app.database.conversationDao()
        dao.updateMuteStatus(conversationId, true)
    }

}
