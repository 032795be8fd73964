package com.valvavo.app.services

import com.valvavo.app.data.remote.MusicCatalogService
import com.valvavo.app.data.remote.MusicTrack
import com.valvavo.app.data.remote.RadioCategory
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Carrega as faixas de uma categoria de rádio pelo catálogo de músicas. Só a última carga vale:
 * cancelLastLoad() faz a carga em andamento terminar na hora com CancellationException, para que
 * uma resposta atrasada não substitua a lista da categoria escolhida depois.
 */
object CatalogRadioPlayer {

    private const val TRACKS_PER_CATEGORY = 30

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    private var lastLoad: CompletableDeferred<List<MusicTrack>>? = null

    fun cancelLastLoad() {
        lastLoad?.cancel()
        lastLoad = null
    }

    suspend fun loadTracksForCategory(category: RadioCategory): List<MusicTrack> {
        val load = CompletableDeferred<List<MusicTrack>>()
        lastLoad = load
        scope.launch {
            try {
                load.complete(MusicCatalogService.searchMusic(category.query, TRACKS_PER_CATEGORY))
            } catch (e: Exception) {
                load.completeExceptionally(e)
            }
        }
        return load.await()
    }
}
