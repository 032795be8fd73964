/*
 * Shows a 50 dp avatar for a status entry, using the latest status's avatar URL and the separately
 * passed contact display name.
 */
package com.valvavo.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.data.remote.model.StatusDto
import com.valvavo.app.ui.common.UserAvatarView

@Composable
internal fun HomeScreenStatusAvatar(
    latestStatus: StatusDto,
    contactDisplayName: String
) {
    UserAvatarView(
        avatarUrl = latestStatus.avatarUrl,
        displayName = contactDisplayName,
        size = 50.dp,
        fontSize = 18.sp
    )
}
