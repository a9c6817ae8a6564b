package biz.evvifen.riffalong.sync

import biz.evvifen.riffalong.audio.WavFile
import java.io.File
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loudness envelope of a set of audio files, [RATE] levels per second of audio,
 * together with the attack times detected in it.
 */
class Waveform(val levels: FloatArray, val attacks: DoubleArray) {
    /**
     * For example, 250 levels give 2.5 s.
     */
    val duration: Double get() = levels.size / RATE

    /**
     * Highest level from [from] to [to] inclusive, clamped to the envelope. It is 0 when the span
     * is empty or out of range.
     */
    fun peak(from: Double, to: Double): Float {
        val a = max(0, (from * RATE).toInt())
        val b = min(levels.size, (to * RATE).toInt() + 1)
        var m = 0f
        for (i in a until b) if (levels[i] > m) m = levels[i]
        return m
    }

    companion object {
        /** Waveform samples per second of audio. */
        const val RATE = 100.0

        /**
         * Read the files and plot the mix's overall loudness.
         * Null when no file could be read or all of the audio is silent.
         * Runs on [Dispatchers.Default], off the UI thread.
         */
        suspend fun read(files: List<File>): Waveform? = withContext(Dispatchers.Default) {
            // Take the per-sample maximum of all the files' envelopes, cut to the
            // shortest one; files that fail to read are skipped.
            var mix: FloatArray? = null
            for (file in files) {
                // A file that fails to open or read is skipped rather than failing the whole read.
                val levels = runCatching { peaks(WavFile.open(file)) }.getOrNull() ?: continue
                mix = mix?.let { FloatArray(min(it.size, levels.size)) { i -> max(it[i], levels[i]) } }
                    ?: levels
            }

            val raw = mix ?: return@withContext null
            // All-silent audio is refused here, so contrast never divides by a zero floor.
            if ((raw.maxOrNull() ?: 0f) <= 0f) return@withContext null
            val levels = contrast(raw)
            Waveform(levels, attacks(levels))
        }

        /**
         * One absolute peak per 1/[RATE] s of audio, streamed in chunks so a long
         * stem is never held whole.
         */
        private fun peaks(wav: WavFile): FloatArray {
            // Frames per level. For example, 44100 Hz gives 441 frames.
            val bucket = (wav.sampleRate / RATE).toInt()
            // The extra slot holds the partial last bucket.
            val out = FloatArray((wav.frameCount / bucket + 1).toInt())
            // A chunk is 100 whole buckets, one second of audio, so bucket boundaries never
            // straddle chunks.
            val chunk = bucket * 100
            val buf = FloatArray(chunk * wav.channels)
            var read = 0L
            while (read < wav.frameCount) {
                // Cleared before each chunk so no samples from the previous chunk carry over.
                buf.fill(0f)
                val n = min(chunk.toLong(), wav.frameCount - read).toInt()
                wav.mixInto(buf, 0, read, n, 1f)
                for (start in 0 until n step bucket) {
                    val frames = min(bucket, n - start)
                    var level = 0f
                    for (i in (start * wav.channels) until ((start + frames) * wav.channels)) {
                        level = max(level, abs(buf[i]))
                    }
                    // The guard drops any bucket index past the end of out.
                    val idx = ((read + start) / bucket).toInt()
                    if (idx < out.size) out[idx] = max(out[idx], level)
                }
                read += n
            }
            return out
        }

        /**
         * Shape the raw absolute peaks [raw] (one value per 1/[RATE] s) into a drawable
         * envelope: normalize against the local loudness, then apply a 2.2 power curve.
         */
        private fun contrast(raw: FloatArray): FloatArray {
            val flat = 30           // span of one local loudness reference, samples (~300 ms)
            val reach = 5           // neighbouring references taken on each side (~1.5 s)
            // Rounds up, so a partial tail gets its own block. For example, 95 samples give 4
            // blocks.
            val blockCount = (raw.size + flat - 1) / flat
            val blocks = FloatArray(blockCount)
            for (b in blocks.indices) {
                var m = 0f
                for (i in (b * flat) until min(raw.size, (b + 1) * flat)) m = max(m, raw[i])
                blocks[b] = m
            }
            val global = raw.maxOrNull() ?: 1f
            val out = FloatArray(raw.size)
            for (i in raw.indices) {
                val b = i / flat
                var local = 0f
                for (k in max(0, b - reach)..min(blocks.size - 1, b + reach)) local = max(local, blocks[k])
                // The local reference never drops below 5% of the global peak.
                val floor = global * 0.05f
                // Since local already covers raw[i], norm is at most 1. The floor stops
                // near-silent passages from being lifted to full scale. For example, a 0.8 peak
                // gives a 0.04 floor.
                val norm = raw[i] / max(local, floor)
                // For example, 0.5 becomes about 0.22, so quieter levels sink further.
                out[i] = min(1f, norm).toDouble().pow(2.2).toFloat()
            }
            return out
        }

        /**
         * Musical-attack times, extracted from the shaped [levels] by half-wave-rectified
         * rise.
         */
        private fun attacks(levels: FloatArray): DoubleArray {
            if (levels.size <= 3) return doubleArrayOf()
            val rise = FloatArray(levels.size)
            // Rise spans two samples (20 ms). rise[0] and rise[1] stay 0.
            for (i in 2 until levels.size) rise[i] = max(0f, levels[i] - levels[i - 2])
            val threshold = 0.08f
            val minGap = 8          // refractory, samples (~80 ms)
            val peaks = ArrayList<Int>()
            for (i in 1 until levels.size - 1) {
                // Using >= on the left and > on the right counts a flat-topped peak once, at its
                // last sample.
                if (rise[i] > threshold && rise[i] >= rise[i - 1] && rise[i] > rise[i + 1]) {
                    val last = peaks.lastOrNull()
                    // Within 8 samples of the previous pick, only the stronger rise is kept.
                    if (last == null || i - last >= minGap) peaks.add(i) else if (rise[i] > rise[last]) peaks[peaks.size - 1] = i
                }
            }
            // Rise at i compares i with i - 2, so the attack is placed at the midpoint. For
            // example, a peak at 151 gives 1.50 s.
            return DoubleArray(peaks.size) { (peaks[it] - 1) / RATE }
        }
    }
}
