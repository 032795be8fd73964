package com.valvavo.app.data.remote.model

// ── Media DTOs ──
data class MediaUploadResponse(
    val url: String = "",
    val key: String = "",
    val size: Long = 0,
    val mimeType: String = "",
    val fileName: String? = null
)
