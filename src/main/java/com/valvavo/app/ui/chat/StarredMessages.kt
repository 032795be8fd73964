package com.valvavo.app.ui.chat

import android.content.Context

/** Mensagens favoritadas neste aparelho (ids numa preferência local). */
internal object StarredMessages {
    private const val PREFS = "starred_messages"
    private const val KEY = "ids"

    fun load(context: Context): Set<String> =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getStringSet(KEY, emptySet())?.toSet() ?: emptySet()

    /** Marca ou desmarca; devolve o conjunto atualizado. */
    fun toggle(context: Context, messageId: String): Set<String> {
        val ids = load(context).toMutableSet()
        if (!ids.remove(messageId)) ids.add(messageId)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putStringSet(KEY, ids).apply()
        return ids
    }
}
