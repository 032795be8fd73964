/*
 * Turns a list of MessageReaction into a JSON array string and back, using one shared Gson
 * instance.
 */
package com.valvavo.app.data.local.model

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

object ReactionUtils {
    private val gson = Gson()

    fun parseReactions(jsonStr: String?): List<MessageReaction> {
        // Null or blank input, malformed JSON (caught below) and a JSON null all yield an empty
        // list, because fromJson returns null for null.
        if (jsonStr.isNullOrBlank()) return emptyList()
        return try {
            // The anonymous TypeToken keeps the List element type, which erasure would otherwise
            // hide from Gson.
            val type = object : TypeToken<List<MessageReaction>>() {}.type
            gson.fromJson(jsonStr, type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun serializeReactions(reactions: List<MessageReaction>): String {
        return gson.toJson(reactions)
    }
}
