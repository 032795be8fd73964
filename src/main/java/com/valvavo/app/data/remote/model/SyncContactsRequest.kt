package com.valvavo.app.data.remote.model

/** One entry per device contact; the server answers with the registered users among them. */
data class SyncContactsRequest(
    val contacts: List<DeviceContactPayload>
)
