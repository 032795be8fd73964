/*
 * Renders one status reaction as its emoji text at 20 sp, with 8 dp horizontal and 4 dp vertical
 * padding, using the reaction captured when this content is constructed.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.data.remote.model.StatusReactionDto
import kotlin.Unit

internal class ReactionEmojiContent(private val reaction: StatusReactionDto) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Text(reaction.emoji, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), fontSize = 20.sp)
    }
}
