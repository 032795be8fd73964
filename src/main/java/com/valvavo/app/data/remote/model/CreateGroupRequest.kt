/*
 * Holds a new group's title and the ids of its members.
 */
package com.valvavo.app.data.remote.model

data class CreateGroupRequest(
    val title: String,
    val memberIds: List<String>,
)
