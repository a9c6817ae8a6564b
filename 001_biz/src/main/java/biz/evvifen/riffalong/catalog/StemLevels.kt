package biz.evvifen.riffalong.catalog

import biz.evvifen.riffalong.audio.WavFile
import java.io.File
import kotlin.math.sqrt

object StemLevels {
    // Per-stem recording levels: each stem's RMS level as a share of the summed
    // RMS of all readable stems, derived from the audio itself.
    fun measure(stems: Map<String, File>): Map<String, Float> {
        // RMS over a sparse sample of 1-second windows, one every 10 seconds,
        // with every window decimated 4x.
        val rms = HashMap<String, Float>()
        for ((instrument, file) in stems) {
            // A stem that fails to open is skipped, so it adds nothing to the total and gets no
            // share.
            val wav = runCatching { WavFile.open(file) }.getOrNull() ?: continue
            val window = wav.sampleRate
            val stride = maxOf(wav.sampleRate * 10, window)
            var sum = 0.0
            var counted = 0L
            var pos = 0L
            while (pos < wav.frameCount) {
                val samples = wav.readMono(pos, window)
                var i = 0
                while (i < samples.size) { sum += samples[i] * samples[i]; i += 4 }
                // Counts ceil(size / 4), matching the indices 0, 4, 8… summed above; a
                // 44,100-sample window counts 11,025.
                counted += (samples.size + 3) / 4
                pos += stride
            }
            if (counted > 0L) rms[instrument] = sqrt(sum / counted).toFloat()
        }
        // If every stem is silent or unreadable, the result is empty rather than a division by
        // zero. Shares sum to 1: RMS 0.3 and 0.1 give 0.75 and 0.25.
        val total = rms.values.sum().takeIf { it > 0f } ?: return emptyMap()
        return rms.mapValues { it.value / total }
    }
}
