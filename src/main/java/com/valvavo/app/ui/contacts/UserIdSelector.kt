package com.valvavo.app.ui.contacts

import com.valvavo.app.data.remote.model.UserDto

/** Stable key selector for user search result items. */
internal val UserIdSelector = { it: UserDto -> it.id }
