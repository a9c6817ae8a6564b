/*
 * Estimates the pitch of one frame of samples and maps frequencies to MIDI note numbers and cent
 * offsets. The detect function works in four steps: it computes a squared difference for each lag,
 * turns it into a running-mean normalised curve, picks a dip in that curve, and then interpolates
 * around the dip. The nearestNote and cents functions are independent helpers that share the 69 +
 * 12·log2(f/a4) mapping. No state is kept between calls.
 */
package biz.evvifen.riffalong.core

import kotlin.math.log2
import kotlin.math.sqrt

/**
 * Detects the dominant pitch in a short audio frame.
 *
 * Uses the cumulative mean normalised difference function: the first lag below a
 * threshold (or the overall minimum, if it is clear enough) gives the period, which is
 * then refined by parabolic interpolation.
 */
object PitchDetector {
    data class Reading(val frequency: Double, val clarity: Double)

    fun detect(
        samples: FloatArray,
        sampleRate: Double,
        minFrequency: Double = 60.0,
        maxFrequency: Double = 1_000.0
    ): Reading? {
        /**
         * The lag is capped at half the frame, so window is at least size/2 and i + lag stays in
         * bounds. For example, 2048 samples at 44100 Hz give maxLag = min(1024, 735) = 735 and
         * minLag = 44.
         */
        val maxLag = minOf(samples.size / 2, (sampleRate / minFrequency).toInt())
        val minLag = maxOf(2, (sampleRate / maxFrequency).toInt())
        if (maxLag <= minLag + 2) return null
        val window = samples.size - maxLag
        val rms = sqrt(samples.sumOf { (it * it).toDouble() } / samples.size)
        /**
         * The negated test also returns null when rms is NaN, not only for near-silence.
         */
        if (!(rms > 0.002)) return null

        val d = DoubleArray(maxLag + 1)
        for (lag in 1..maxLag) {
            var sum = 0.0
            for (i in 0 until window) {
                val delta = (samples[i] - samples[i + lag]).toDouble()
                sum += delta * delta
            }
            d[lag] = sum
        }
        val cmnd = DoubleArray(maxLag + 1) { 1.0 }
        var running = 0.0
        for (lag in 1..maxLag) {
            running += d[lag]
            // When running is still zero, all earlier differences were zero, so the value defaults
            // to 1.0 rather than dividing by zero.
            cmnd[lag] = if (running > 0) d[lag] * lag / running else 1.0
        }
        val threshold = 0.15
        var lag = -1
        for (candidate in minLag..maxLag) {
            if (cmnd[candidate] < threshold) {
                var l = candidate
                // Walks on from the first sub-threshold lag to the bottom of that dip.
                while (l + 1 <= maxLag && cmnd[l + 1] < cmnd[l]) l++
                lag = l
                break
            }
        }
        if (lag < 0) {
            lag = (minLag..maxLag).minBy { cmnd[it] }
            // The negated comparison also rejects a NaN minimum.
            if (!(cmnd[lag] < 0.35)) return null
        }

        var refined = lag.toDouble()
        /**
         * The parabola needs both neighbours, so lags at the edges keep their integer value.
         */
        if (lag in 2 until maxLag) {
            val before = cmnd[lag - 1]
            val center = cmnd[lag]
            val after = cmnd[lag + 1]
            val denominator = before - 2.0 * center + after
            if (denominator != 0.0) {
                refined += 0.5 * (before - after) / denominator
            }
        }
        return Reading(
            frequency = sampleRate / refined,
            clarity = (1.0 - cmnd[lag]).coerceIn(0.0, 1.0)
        )
    }

    data class NearestNote(val midi: Int, val cents: Double)

    fun nearestNote(frequency: Double, a4: Double = 440.0): NearestNote {
        val exact = 69 + 12 * log2(frequency / a4)
        val midi = exact.rounded().toInt()
        return NearestNote(midi, (exact - midi) * 100)
    }

    /**
     * For example, cents(445.0, 69) is about 19.6, since 12·log2(445/440) ≈ 0.196.
     */
    fun cents(frequency: Double, from: Int, a4: Double = 440.0): Double =
        (69 + 12 * log2(frequency / a4) - from) * 100
}
