package com.valvavo.app.ui.chat

/**
 * Reduz as amplitudes gravadas (MediaRecorder.getMaxAmplitude, 0..32767) a barCount barras de 0 a
 * 100, relativas ao pico da gravação. Menos amostras que barras: as que faltam ficam em 0.
 */
internal fun processAmplitudesToBars(amps: List<Int>, barCount: Int = 28): List<Int> {
    if (amps.isEmpty()) return List(barCount) { 0 }
    val peak = amps.maxOrNull()?.takeIf { it > 0 } ?: return List(barCount) { 0 }
    return List(barCount) { i ->
        val from = i * amps.size / barCount
        val to = maxOf(from + 1, (i + 1) * amps.size / barCount)
        if (from >= amps.size) 0 else amps.subList(from, minOf(to, amps.size)).average().let { (it * 100 / peak).toInt().coerceIn(0, 100) }
    }
}

/** Forma guardada no campo iv da mensagem de voz: as barras separadas por vírgula. */
internal fun encodeWaveform(bars: List<Int>): String = bars.joinToString(",")
