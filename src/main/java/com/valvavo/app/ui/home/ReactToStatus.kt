/*
 * Sends an emoji reaction to a status and ignores any exception the call throws.
 */
package com.valvavo.app.ui.home

import com.valvavo.app.data.remote.ApiService

internal suspend fun reactToStatus(
    apiService: ApiService,
    statusId: String,
    emoji: String
) {
    try { apiService.reactToStatus(statusId, mapOf("emoji" to emoji)) } catch (e: Exception) { }
}
