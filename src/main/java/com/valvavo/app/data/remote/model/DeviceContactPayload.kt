/*
 * Holds one device contact: a nullable name and a list of phone strings.
 */
package com.valvavo.app.data.remote.model

data class DeviceContactPayload(
    val name: String? = null,
    val phones: List<String> = emptyList(),
)
