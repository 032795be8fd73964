// Stand-in for the app's backend (local runs and tests): multipart media upload, and a small
// music catalogue (a genre per track) answering the search MusicCatalogService makes (iTunes-style JSON), with
// generated preview audio (WAV) and artwork (PNG) served from this server.
package stubserver

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.text.Normalizer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import kotlin.math.PI
import kotlin.math.sin

fun storeUpload(req: Req): Map<String, Any?> {
    val boundary = req.headers["Content-Type"]?.toMediaTypeOrNull()?.parameter("boundary") ?: fail(400, "Envie o arquivo como multipart/form-data.")
    var folder = "files"
    var file: StoredMedia? = null
    MultipartReader(req.body.clone(), boundary).use { reader ->
        while (true) {
            val part = reader.nextPart() ?: break
            val disposition = part.headers["Content-Disposition"].orEmpty()
            val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            val bytes = part.body.readByteArray()
            when {
                name == "folder" -> folder = String(bytes).trim().replace(Regex("[^A-Za-z0-9_-]"), "").ifEmpty { "files" }
                name == "file" || fileName != null -> file = StoredMedia(bytes,
                    part.headers["Content-Type"]?.substringBefore(';')?.trim() ?: "application/octet-stream", fileName ?: "arquivo")
            }
        }
    }
    val f = file ?: fail(400, "Nenhum arquivo enviado (parte \"file\").")
    if (f.bytes.isEmpty()) fail(400, "O arquivo está vazio.")
    val key = "$folder/${newId().take(8)}-${f.fileName.replace(Regex("[^A-Za-z0-9._-]"), "_")}"
    req.b.media[key] = f
    return mapOf("url" to "http://${req.host}/media/$key", "key" to key, "size" to f.bytes.size.toLong(),
        "mimeType" to f.mimeType, "fileName" to f.fileName)
}

private class Track(val id: Long, val title: String, val artist: String, val album: String, val genre: String, val millis: Long, val notes: List<Double>, val rgb: Int)

private val catalogue = listOf(
    Track(910001, "Brisa da Manhã", "Trio Maré Alta", "Litoral", "MPB", 187_000, listOf(262.0, 330.0, 392.0, 523.0), 0x2E86C1),
    Track(910002, "Estrada de Terra", "Os Andarilhos", "Poeira", "Sertanejo", 214_000, listOf(220.0, 277.0, 330.0, 440.0), 0xB9770E),
    Track(910003, "Luar do Sertão Novo", "Clara Vento", "Noites", "Gospel", 242_000, listOf(196.0, 247.0, 294.0, 392.0), 0x5B2C6F),
    Track(910004, "Samba do Quintal", "Grupo Roda Viva", "Quintal", "Samba", 176_000, listOf(294.0, 370.0, 440.0, 587.0), 0x1E8449),
    Track(910005, "Chuva de Verão", "Clara Vento", "Noites", "Pop Rock Brasileiro", 203_000, listOf(349.0, 440.0, 523.0, 698.0), 0x117A65),
    Track(910006, "Forró da Estação", "Os Andarilhos", "Poeira", "Forró", 198_000, listOf(247.0, 311.0, 370.0, 494.0), 0xCB4335),
)

private fun fold(s: String) = Normalizer.normalize(s, Normalizer.Form.NFD).replace(Regex("\\p{M}"), "").lowercase()

fun musicSearch(req: Req): Map<String, Any?> {
    /**
     * Only term and limit are read, so parameters the iTunes Search API honours, such as media,
     * entity or country, are ignored, and matching covers just the six tracks above.
     */
    val terms = fold(req.q("term").orEmpty()).split(Regex("\\s+")).filter { it.isNotEmpty() }
    val limit = (req.q("limit")?.toIntOrNull() ?: 50).coerceIn(1, 200)
    val base = "http://${req.host}/music"
    // A track is kept when any word of the query is in its title, artist, album or genre; the most matched words first
    val hits = catalogue.map { t -> t to fold("${t.title} ${t.artist} ${t.album} ${t.genre}").let { text -> terms.count { it in text } } }
        .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }
    /**
     * Each result has only a subset of the iTunes result fields, and collectionId is just the
     * track id divided by 10 (910001 gives 91000), not a separate album id.
     */
    val results = hits.take(limit).map { t ->
        mapOf("wrapperType" to "track", "kind" to "song", "trackId" to t.id, "collectionId" to t.id / 10, "trackName" to t.title,
            "artistName" to t.artist, "collectionName" to t.album, "previewUrl" to "$base/preview/${t.id}.wav",
            "artworkUrl60" to "$base/art/${t.id}/60x60bb.png", "artworkUrl100" to "$base/art/${t.id}/100x100bb.png",
            "trackTimeMillis" to t.millis)
    }
    return mapOf("resultCount" to results.size, "results" to results)
}

private fun track(idText: String) = catalogue.firstOrNull { it.id.toString() == idText.substringBefore('.') } ?: fail(404, "Faixa não encontrada.")

/** A 12-second arpeggio of the track's notes, 8 kHz 8-bit mono WAV. */
fun musicPreview(file: String): MockResponse {
    // Unlike iTunes, whose previews are recorded clips of the song, this stub synthesises a tone
    // from the track's notes.
    val t = track(file)
    val rate = 8000
    val pcm = ByteArray(rate * 12) { i ->
        val f = t.notes[(i / (rate * 3 / 10)) % t.notes.size]
        val fade = 1.0 - (i % (rate * 3 / 10)).toDouble() / (rate * 3 / 10)
        (128 + 80 * fade * sin(2 * PI * f * i / rate)).toInt().toByte()
    }
    val out = ByteArrayOutputStream()
    fun le(v: Int, n: Int) = repeat(n) { out.write((v shr (8 * it)) and 0xFF) }
    out.write("RIFF".toByteArray()); le(36 + pcm.size, 4); out.write("WAVEfmt ".toByteArray())
    le(16, 4); le(1, 2); le(1, 2); le(rate, 4); le(rate, 4); le(1, 2); le(8, 2)
    out.write("data".toByteArray()); le(pcm.size, 4); out.write(pcm)
    return MockResponse().setHeader("Content-Type", "audio/wav").setBody(Buffer().write(out.toByteArray()))
}

/** Square artwork in the track's colour with a lighter diagonal band; the size comes from "600x600bb.png". */
fun musicArtwork(id: String, file: String): MockResponse {
    // iTunes artwork is the album's cover picture, while this stub draws a generated PNG and
    // ignores the extension in the requested file name.
    val t = track(id)
    val size = file.substringBefore('x').toIntOrNull()?.coerceIn(16, 600) ?: 100
    val raw = ByteArrayOutputStream()
    for (y in 0 until size) {
        raw.write(0)
        for (x in 0 until size) {
            val light = if (kotlin.math.abs(x - y) < size / 6) 60 else 0
            for (shift in intArrayOf(16, 8, 0)) raw.write(minOf(255, ((t.rgb shr shift) and 0xFF) + light))
        }
    }
    val png = ByteArrayOutputStream()
    val data = DataOutputStream(png)
    fun chunk(type: String, body: ByteArray) {
        data.writeInt(body.size); val tb = type.toByteArray(); data.write(tb); data.write(body)
        data.writeInt(CRC32().apply { update(tb); update(body) }.value.toInt())
    }
    data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(size); writeInt(size); write(byteArrayOf(8, 2, 0, 0, 0)) } }.toByteArray())
    chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { z -> z.write(raw.toByteArray()) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png.toByteArray()))
}
