/*
 * A function object that maps a UserDto to its id string.
 */
package com.valvavo.app.ui.settings

import com.valvavo.app.data.remote.model.UserDto

private object UserIdSelector : (UserDto) -> String {
    override fun invoke(user: UserDto) = user.id
}
