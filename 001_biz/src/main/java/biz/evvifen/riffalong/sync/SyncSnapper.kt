/*
 * Picks the onset a pause most likely reacted to from weighted stem onset flux near the pause,
 * falling back to a fixed reaction delay when stems or qualifying peaks are missing.
 */
package biz.evvifen.riffalong.sync

import biz.evvifen.riffalong.core.TabAligner
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Snaps a pause back to the onset the player most likely reacted to:
 * weighted stem onset flux, each peak scored by its height over its
 * distance from the expected reaction time.
 */
object SyncSnapper {
    const val TYPICAL_REACTION = 0.25

    data class Snap(val time: Double, val onsets: List<Double>)

    suspend fun snap(pauseTime: Double, rate: Float, stems: Map<String, File>?): Snap = withContext(Dispatchers.Default) {
        /**
         * Reaction delay scales with rate: a pause at 10.0 s with rate 1 gives 9.75 s, never below
         * zero.
         */
        val fallback = maxOf(0.0, pauseTime - TYPICAL_REACTION * rate)
        if (stems.isNullOrEmpty()) return@withContext Snap(fallback, emptyList())

        val weights =
            if (stems["guitar"] != null) listOf("guitar" to 1f, "drums" to 0.5f, "bass" to 0.5f, "other" to 0.5f)
            else listOf("other" to 1f, "drums" to 0.5f, "bass" to 0.5f)
        val window = maxOf(0.0, pauseTime - 4.0)
        var flux = FloatArray(0)
        for ((name, w) in weights) {
            val file = stems[name] ?: continue
            val (mono, sr) = readMono(file, window, pauseTime + 1.5) ?: continue
            val f = TabAligner.onsetFlux(mono, sr)
            // The first stem read sets the flux length; later stems add only over the overlapping
            // frames.
            if (flux.isEmpty()) flux = FloatArray(f.size)
            for (j in 0 until minOf(flux.size, f.size)) flux[j] += w * f[j]
        }
        // Peaks at 100 frames per second
        val picked = mutableListOf<Int>()
        for (i in 1 until max(1, flux.size - 1)) {
            if (flux[i] > 1f && flux[i] >= flux[i - 1] && flux[i] > flux[i + 1]) {
                // Peaks under 12 frames apart merge, keeping the higher.
                if (picked.lastOrNull()?.let { i - it < 12 } == true) {
                    if (flux[i] > flux[picked.last()]) picked[picked.lastIndex] = i
                } else picked.add(i)
            }
        }
        val onsets = picked.map { window + it / 100.0 }
        val strike = picked
            .filter { flux[it] > 1.5f }
            .map { window + it / 100.0 to flux[it].toDouble() }
            .filter { (t, _) -> t > pauseTime - 0.9 * rate && t < pauseTime - 0.02 }
            .maxByOrNull { (t, height) -> minOf(height, 4.0) / (1 + abs(t - fallback) / 0.12) }
        /**
         * Onsets lists all peaks even when the fallback time is used.
         */
        Snap(strike?.first ?: fallback, onsets)
    }
}
