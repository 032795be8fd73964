/*
 * Turns one call record into a no-argument callback that passes the record's contact id, display
 * name, username and avatar URL, in that order, to onStartCall.
 */
package com.valvavo.app.ui.home

import com.valvavo.app.data.local.entity.CallRecordEntity

internal class StartCallAction(
    private val onStartCall: (String, String, String, String?) -> Unit,
    private val call: CallRecordEntity,
) : Function0<Unit> {
    override fun invoke() {
        onStartCall(call.contactUserId, call.contactDisplayName, call.contactUsername, call.contactAvatarUrl)
    }
}
