/*
 * Fills a lazy list with one row per id in allViewerIds, merging that viewer's view record from
 * viewsList with their reaction from reactionsMap. It takes a LazyListScope, so an instance can be
 * passed where a lazy list expects its content lambda. Each row takes name, avatar and time from
 * the view record first and the reaction second, adds an emoji badge when a reaction exists, and
 * ends with a divider. Custom contact names from PreferencesManager override both records.
 */
package com.valvavo.app.ui.home

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.valvavo.app.data.local.PreferencesManager
import com.valvavo.app.data.remote.model.StatusReactionDto
import com.valvavo.app.data.remote.model.StatusViewDto
import com.valvavo.app.ui.common.UserAvatarView

class FullScreenStatusViewerList(
    private val allViewerIds: List<String>,
    private val viewsList: List<StatusViewDto>,
    private val reactionsMap: Map<String, StatusReactionDto>,
    private val prefs: PreferencesManager
) : Function1<LazyListScope, Unit> {

    override fun invoke(lazyListScope: LazyListScope): Unit {
        // No key is given, so rows are keyed by position and an id listed twice yields two rows;
        // firstOrNull scans viewsList for each row and the first match wins.
        lazyListScope.items(allViewerIds) { viewerId ->
            val matchingViewer = viewsList.firstOrNull { viewer: StatusViewDto ->
                viewer.userId == viewerId
            }
            val reactionEntry = reactionsMap[viewerId]
            // Custom contact name first, then non-blank display names, then usernames
            val displayName =
                prefs.getContactCustomName(viewerId) ?: (matchingViewer?.displayName?.takeIf { name ->
                    name.isNotBlank()
                } ?: (reactionEntry?.displayName?.takeIf { name -> name.isNotBlank() }
                    ?: (matchingViewer?.username ?: reactionEntry?.username ?: "Contato")))
            // Unlike the name, the avatar falls back to the reaction only when the view record is
            // missing or its avatarUrl is null; a blank URL is passed through.
            val avatarUrl = matchingViewer?.avatarUrl ?: reactionEntry?.avatarUrl
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                UserAvatarView(
                    avatarUrl = avatarUrl,
                    displayName = displayName,
                    size = 46.dp,
                    fontSize = 16.sp
                )
                Spacer(
                    modifier = Modifier.width(12.dp)
                )
                // weight(1f) gives the text column the width left over, which keeps the badge at
                // the row's end.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = displayName,
                        color = MaterialTheme.colorScheme.onSurface,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // View time if known, otherwise the reaction time
                    val timeLabel = if (!matchingViewer?.viewedAt.isNullOrBlank()) {
                        // The check above ensures matchingViewer and viewedAt are non-null and
                        // non-blank; the reaction branch below does the same for createdAt.
                        formatRelativeTime(matchingViewer!!.viewedAt!!)
                    } else if (!reactionEntry?.createdAt.isNullOrBlank()) {
                        formatRelativeTime(reactionEntry!!.createdAt!!)
                    } else {
                        "Visualizado"
                    }
                    Text(
                        text = timeLabel,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                }
                // Only viewers who reacted get a badge; a reaction with a null emoji shows an
                // empty circle.
                if (reactionEntry != null) {
                    Surface(
                        modifier = Modifier.padding(start = 8.dp),
                        shape = CircleShape,
                        color = Color(0xFF25D366).copy(alpha = 0.15f),
                        border = BorderStroke(1.dp, Color(0xFF25D366).copy(alpha = 0.4f))
                    ) {
                        Text(text = reactionEntry.emoji.orEmpty())
                    }
                }
            }
            // The divider sits under every row, the last one included.
            Divider(
                thickness = 0.5.dp,
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
            )
        }
    }
}
