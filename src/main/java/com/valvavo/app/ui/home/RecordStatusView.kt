/*
 * Records that a status was viewed and ignores any exception.
 */
package com.valvavo.app.ui.home

import com.valvavo.app.data.remote.ApiService

internal suspend fun recordStatusView(
    apiService: ApiService,
    statusId: String
) {
    try { apiService.recordStatusView(statusId) } catch (e: Exception) { }
}
