/*
 * Request body carrying the ids of the members to add.
 */
package com.valvavo.app.data.remote.model

data class AddMembersRequest(
    val memberIds: List<String>
)
