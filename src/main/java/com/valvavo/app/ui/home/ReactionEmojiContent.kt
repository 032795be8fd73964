package com.valvavo.app.ui.home

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.data.remote.model.StatusReactionDto
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.Lambda

/**
 * Draws the emoji of one reaction as padded text.
 */
internal class ReactionEmojiContent(private val rxObj: StatusReactionDto) : Lambda<Unit>(2),
    Function2<Composer, Int, Unit> {
    override fun invoke(p1: Composer, p2: Int) {
        val `$changed` = p2
        // Skip recomposition when nothing changed and the composer allows skipping
        if ((`$changed` and 0x0000000b) != 0x00000002 || !(p1).skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -720582584,
                    `$changed`,
                    -1,
                    "com.valvavo.app.ui.home.FullScreenStatusViewer.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (HomeScreen.kt:4081)"
                )
            }
            // The emoji string is shown exactly as received, and 20 sp makes it larger than the 13
            // sp counts text.
            Text(rxObj.emoji, modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp), fontSize = 20.sp)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            (p1).skipToGroupEnd()
        }
    }
}
