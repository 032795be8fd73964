/*
 * Returns a callback that stores this conversation in the shared selection state, replacing any
 * earlier selection.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.MutableState
import com.valvavo.app.data.local.entity.ConversationEntity

internal fun SelectConversationForAction(
    conv: ConversationEntity,
    selectedConvForAction: MutableState<ConversationEntity?>
): () -> Unit = {
    selectedConvForAction.value = conv
}
