/*
 * Wraps the list of ICE server entries returned in one response.
 */
package com.valvavo.app.data.remote.model

data class IceServersResponse(val iceServers: List<IceServerDto>)
