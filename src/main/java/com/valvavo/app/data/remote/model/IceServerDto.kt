/*
 * Holds one ICE server entry; urls is typed Any, so its shape isn't fixed here.
 */
package com.valvavo.app.data.remote.model

data class IceServerDto(val urls: Any, val username: String? = null, val credential: String? = null)
