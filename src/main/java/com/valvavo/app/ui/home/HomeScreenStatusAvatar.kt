package com.valvavo.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.valvavo.app.data.remote.model.StatusDto
import com.valvavo.app.ui.common.UserAvatarView

@Composable
private fun HomeScreenStatusAvatar(
    latestStatus: StatusDto,
    contactDisplayName: String
) {
    // Avatar is 50dp with 18sp text, built from the latest status's image and the contact's
    // display name.
    UserAvatarView(
        Modifier,
        latestStatus.avatarUrl,
        contactDisplayName,
        50.dp,
        18.sp
    )
}
