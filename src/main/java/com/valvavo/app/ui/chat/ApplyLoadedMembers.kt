/*
 * Replaces the Compose member list with the Retrofit response body, which must be non-null.
 */
package com.valvavo.app.ui.chat

import com.valvavo.app.data.remote.model.GroupMemberDto

internal fun applyLoadedMembers(
    res: retrofit2.Response<List<GroupMemberDto>>,
    groupMembers: androidx.compose.runtime.MutableState<List<GroupMemberDto>>
) {
    groupMembers.value = res.body()!!
}
