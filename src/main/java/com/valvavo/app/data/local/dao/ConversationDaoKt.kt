@file:JvmName("ConversationDaoKt")

package com.valvavo.app.data.local.dao

/**
 * Translates a raw lastMessageContent value into a user-friendly preview string.
 * Called at write time so the DB stores a readable preview.
 *
 * Rules:
 *  - System event tokens ([...]) are hidden from the user → show friendly label.
 *  - Base64 media data URIs → show emoji + type label.
 *  - Normal text → truncate to 150 chars.
 */
internal fun sanitizePreview(content: String?): String? {
    // Null passes through so callers can keep a missing preview as missing.
    if (content == null) return null
    return when {
        // View-once photo markers
        content.startsWith("[view_once_photo]") ||
        content == "[Foto de visualização única]" ->
            "① Foto (Visualização única)"
        // View-once video markers
        content.startsWith("[view_once_video]") ||
        content == "[Vídeo de visualização única]" ->
            "① Vídeo (Visualização única)"
        // Already-expired placeholder saved to DB
        content == "[Mídia expirada]" ->
            "① Mídia aberta"
        // Video note (circle video) markers
        content.startsWith("[video_note]") ||
        content.contains("video_note_") ->
            "⭕ Mensagem de vídeo"
        // Inline Base64 / URI — replace with friendly type label
        content.startsWith("data:image") -> "📷 Foto"
        // Checked after the view-once and video-note markers, so a "voice_" string only counts as
        // audio when no earlier rule matched.
        content.startsWith("data:audio") || content.endsWith(".m4a") || content.endsWith(".mp3") || content.contains("voice_") -> "🎵 Áudio"
        content.startsWith("data:video") || content.endsWith(".mp4") -> "🎥 Vídeo"
        // Order matters: the first matching branch wins, so more specific markers must stay above
        // the generic data: prefixes.
        content.startsWith("data:application") -> "📄 Documento"
        // Regular text — cap length
        content.length > 150 -> content.take(150) + "..."
        else -> content
    }
}
