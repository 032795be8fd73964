package com.valvavo.app.data.remote

/** Uma categoria de rádio: o rótulo do chip e a busca que traz suas faixas do catálogo. */
data class RadioCategory(val label: String, val query: String)

/**
 * As categorias de música do app, com a mesma busca que o seletor de músicas usa para cada uma.
 */
object RadioCategories {

    val all = listOf(
        RadioCategory("🔥 Em Alta", "Top Brasil 2026"),
        RadioCategory("🇧🇷 Sertanejo", "Sertanejo 2026"),
        RadioCategory("⚡ Trap & Rap", "Trap Brasil Matue"),
        RadioCategory("🕺 Funk", "Funk Brasil Hits"),
        RadioCategory("✨ Pop", "Pop Hits Brasil"),
        RadioCategory("🎸 Rock", "Rock Nacional"),
        RadioCategory("🙏 Gospel", "Gospel Louvor"),
        RadioCategory("🌴 Forró", "Forró Wesley Safadão"),
        RadioCategory("🎷 MPB", "MPB Acústico")
    )

    /** Acha a categoria pelo rótulo, com ou sem o emoji da frente ("🎸 Rock" ou "Rock"). */
    fun categoryByName(name: String): RadioCategory? {
        val wanted = name.trim()
        return all.firstOrNull {
            it.label.equals(wanted, ignoreCase = true) ||
                it.label.substringAfter(' ').equals(wanted, ignoreCase = true)
        }
    }
}
