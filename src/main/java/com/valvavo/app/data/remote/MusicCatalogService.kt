/*
 * Searches a remote music catalog over HTTP and keeps the user's favorite tracks in shared
 * preferences. Searches run on the IO dispatcher, parse the JSON "results" array into tracks, and
 * turn any failure into an empty list. Favorites are stored as one JSON array under a single key.
 * Toggling reads the whole list, adds or removes one track, and writes the whole list back.
 */
package com.valvavo.app.data.remote

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

object MusicCatalogService {
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .build()

    private val gson = Gson()

    /** Base of the music search; local runs and tests point it at the stand-in server's `music` path. */
    @Volatile
    var searchBaseUrl: String = "https://itunes.apple.com"

    private const val PREFS_FAVORITES = "music_favorites_prefs"
    private const val KEY_FAVORITES_JSON = "saved_favorites_json"

    /**
     * The term is trimmed and URL-encoded, and limit is sent as given. A trailing slash on the
     * base URL is dropped so the path has exactly one slash.
     */
    suspend fun searchMusic(query: String, limit: Int = 30): List<MusicTrack> = withContext(Dispatchers.IO) {
        val cleanQuery = query.trim()
        if (cleanQuery.isEmpty()) return@withContext emptyList()

        try {
            val encodedQuery = URLEncoder.encode(cleanQuery, "UTF-8")
            val url = "${searchBaseUrl.trimEnd('/')}/search?term=$encodedQuery&entity=song&limit=$limit"

            val request = Request.Builder()
                .url(url)
                .header("User-Agent", "Mozilla/5.0")
                .build()

            // A non-success status, a missing body or a missing results array each yield an empty
            // list instead of an error.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@withContext emptyList()
                val body = response.body ?: return@withContext emptyList()
                val jsonStr = body.string()
                val rootObj = gson.fromJson(jsonStr, JsonObject::class.java)
                val resultsArr = rootObj.getAsJsonArray("results") ?: return@withContext emptyList()

                val tracks = ArrayList<MusicTrack>()
                for (element in resultsArr) {
                    val trackJson = element.asJsonObject
                    // Entries with no id, title or preview URL are skipped. A missing artist gets
                    // a placeholder name, and missing artwork becomes an empty string.
                    val id = trackJson.get("trackId")?.asString ?: trackJson.get("collectionId")?.asString ?: continue
                    val title = trackJson.get("trackName")?.asString ?: continue
                    val artist = trackJson.get("artistName")?.asString ?: "Artista"
                    val previewUrl = trackJson.get("previewUrl")?.asString ?: continue
                    val artworkUrl = trackJson.get("artworkUrl100")?.asString ?: trackJson.get("artworkUrl60")?.asString ?: ""

                    // Ask for the larger artwork variant
                    val highResArtwork = if (artworkUrl.contains("100x100bb")) {
                        artworkUrl.replace("100x100bb", "600x600bb")
                    } else {
                        artworkUrl
                    }

                    // A missing duration counts as 30 seconds. For example, 215000 ms is 215 s,
                    // which formats as 3:35.
                    val millis = trackJson.get("trackTimeMillis")?.asLong ?: 30000L
                    val durStr = String.format("%d:%02d", (millis / 1000) / 60, (millis / 1000) % 60)

                    tracks.add(MusicTrack(id, title, artist, highResArtwork, previewUrl, durStr))
                }
                return@withContext tracks
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return@withContext emptyList()
        }
    }

    fun getFavoriteTracks(context: Context): List<MusicTrack> {
        val prefs = context.getSharedPreferences(PREFS_FAVORITES, Context.MODE_PRIVATE)
        // No saved value and unparseable JSON both read as an empty favorites list.
        val jsonStr = prefs.getString(KEY_FAVORITES_JSON, null) ?: return emptyList()
        return try {
            val type = object : TypeToken<List<MusicTrack>>() {}.type
            gson.fromJson<List<MusicTrack>>(jsonStr, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun isFavorite(context: Context, trackId: String): Boolean {
        return getFavoriteTracks(context).any { it.id == trackId }
    }

    /**
     * Returns true when the track was added and false when it was removed. Matching is by id only,
     * and new favorites go to the front of the list. apply() writes the change asynchronously.
     */
    fun toggleFavorite(context: Context, track: MusicTrack): Boolean {
        val prefs = context.getSharedPreferences(PREFS_FAVORITES, Context.MODE_PRIVATE)
        val list = getFavoriteTracks(context).toMutableList()
        val idx = list.indexOfFirst { it.id == track.id }
        val isNowFav = if (idx >= 0) {
            list.removeAt(idx)
            false
        } else {
            list.add(0, track)
            true
        }
        prefs.edit().putString(KEY_FAVORITES_JSON, gson.toJson(list)).apply()
        return isNowFav
    }
}
