package biz.evvifen.riffalong.core

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.ranges.ClosedFloatingPointRange

object TabAligner {

    data class Result(val offset: Double, val confidence: Double)

    /**
     * Brute-force cross-correlation between each tab's smoothed onset activity and the audio's smoothed
     * energy activity on a 20-fps grid, summed across all tracks, then refined at 10 ms steps against
     * every used track's onset flux.
     *
     * @param tabOnsets per-track onset times in seconds
     * @param stems per-track FloatArray at the given sample rate
     * @param window how many leading seconds of the tab to use
     * @param offsetRange search range in seconds — positive = audio plays AFTER the tab's zero
     */
    fun align(
        tabOnsets: Map<String, DoubleArray>,
        stems: Map<String, FloatArray>,
        sampleRate: Double,
        window: Double = 60.0,
        offsetRange: ClosedFloatingPointRange<Double> = -60.0..30.0,
    ): Result? {
        val fps = 20.0
        val tabFrames = (window * fps).toInt() + 1
        /**
         * Coarse shifts run every 2 frames, so 0.1 s apart; the default -60..30 s gives
         * -1200..600, which is 901 candidates.
         */
        val shifts = (offsetRange.start * fps).rounded().toInt()..(offsetRange.endInclusive * fps).rounded().toInt() step 2
        val totalCorrelation = DoubleArray(shifts.count())

        // Keep just the tracks that actually carry onsets and have audio.
        val usedTracks = stems.mapNotNull { (track, audio) ->
            val tabTimes = tabOnsets[track] ?: DoubleArray(0)
            val impulseTimes = tabTimes.filter { it >= 0.0 && it < window }.toDoubleArray()
            // Tracks with fewer than 8 onsets inside the window are dropped, so sparse parts
            // cannot sway the sum.
            if (impulseTimes.size < 8 || audio.isEmpty()) return@mapNotNull null
            Triple(track, impulseTimes, audio)
        }

        val shiftList = shifts.toList().toIntArray()
        val fluxes = ArrayList<FloatArray>()
        for ((_, impulseTimes, audio) in usedTracks) {
            val tabSignal = tabActivity(impulseTimes, tabFrames, fps)
            val audioSignal = audioActivity(audio, sampleRate, fps)
            for ((i, shift) in shiftList.withIndex()) {
                totalCorrelation[i] += correlation(tabSignal, audioSignal, shift)
            }
            fluxes.add(onsetFlux(audio, sampleRate))
        }
        /**
         * Null when no track qualifies or the range holds no shift.
         */
        if (usedTracks.isEmpty() || totalCorrelation.isEmpty()) return null

        val coarseIndex = totalCorrelation.indices.maxBy { totalCorrelation[it] }
        val coarse = shiftList[coarseIndex] / fps

        // Finer pass: score every used track against its own onset flux at 10 ms steps.
        var fineOffset = coarse
        var fineScore = Double.NEGATIVE_INFINITY
        /**
         * ±30 steps of 10 ms cover ±0.3 s, wider than the 0.1 s coarse spacing.
         */
        for (step in -30..30) {
            val shift = coarse + step / 100.0
            var score = 0.0
            for ((u, track) in usedTracks.withIndex()) {
                val tabImpulses = track.second
                val flux = fluxes[u]
                var sum = 0.0
                var n = 0
                for (t in tabImpulses) {
                    // Tab time t is read from audio at t - shift, the same mapping as
                    // correlation's j = k - offsetFrames.
                    val frame = ((t - shift) * 100).rounded().toInt()
                    if (frame in flux.indices) {
                        sum += flux[frame]
                        n++
                    }
                }
                // Averaging per track keeps tracks with many onsets from outweighing the rest.
                if (n > 0) score += sum / n
            }
            if (score > fineScore) {
                fineScore = score
                fineOffset = shift
            }
        }
        /**
         * Confidence is the mean per-track Pearson value at the coarse peak, within -1..1.
         */
        return Result(fineOffset, totalCorrelation[coarseIndex] / usedTracks.size)
    }

    /** Smoothed 0…1 energy curve on the fps grid. */
    internal fun audioActivity(x: FloatArray, sampleRate: Double, fps: Double): DoubleArray {
        // At 44100 Hz the hop is 2205 samples; other rates keep a fractional hop, so frames stay at
        // exactly fps. A trailing partial frame is dropped.
        val hop = sampleRate / fps
        val frames = (x.size / hop).toInt()
        if (frames <= 0) return DoubleArray(0)
        val dbPerFrame = DoubleArray(frames) { f ->
            val slice = x.slice((f * hop).toInt() until ((f + 1) * hop).toInt())
            10 * log10(slice.sumOf { it.toDouble() * it.toDouble() } / hop + 1e-10)
        }
        // The 95th percentile sets the loud level so a few peaks do not fix the scale. The gate
        // maps loud-30..loud dB to 0..1, so with loud = -10 a frame at -25 dB gives 0.5.
        val loud = percentile(dbPerFrame, 0.95)
        val gated = DoubleArray(frames) { i ->
            min(max((dbPerFrame[i] - (loud - 30)) / 30, 0.0), 1.0)
        }
        return smooth(gated, fps.toInt() + 1)
    }

    /** Onset impulses stretched into a smooth activity curve. */
    internal fun tabActivity(onsets: DoubleArray, frames: Int, fps: Double): DoubleArray {
        val impulses = DoubleArray(frames)
        for (t in onsets) {
            val f = (t * fps).toInt()
            if (f in 0 until frames) impulses[f] = 1.0
        }
        // Hann weights of width 11 sum to 6, so a lone onset peaks at 1/6. Times 10 and capped at
        // 1, it becomes a short plateau of full activity, and dense onsets saturate instead of
        // stacking.
        val stretch = smooth(impulses, (fps / 2).toInt() + 1)
        for (i in stretch.indices) stretch[i] = min(stretch[i] * fps / 2, 1.0)
        return smooth(stretch, fps.toInt() + 1)
    }

    /** Positive log-energy differences on a 100 fps grid, detrended and normalized to z-scores. */
    fun onsetFlux(x: FloatArray, sampleRate: Double): FloatArray {
        // 100 frames per second matches the ×100 in the fine pass, with a fractional hop at rates
        // not divisible by 100.
        val hop = sampleRate / 100
        val frames = (x.size / hop).toInt()
        if (frames <= 1) return FloatArray(0)
        val loge = DoubleArray(frames) { f ->
            val slice = x.slice((f * hop).toInt() until ((f + 1) * hop).toInt())
            ln(slice.sumOf { it.toDouble() * it.toDouble() } / hop + 1e-7)
        }
        val flux = DoubleArray(frames)
        for (f in 1 until frames) flux[f] = max(0.0, loge[f] - loge[f - 1])
        // A 50-frame (0.5 s) running mean removes slow swells.
        val trend = boxcar(flux, 50)
        val detrended = DoubleArray(frames) { max(flux[it] - trend[it], 0.0) }
        val mean = detrended.sum() / frames
        val variance = detrended.sumOf { (it - mean) * (it - mean) } / frames
        val std = sqrt(variance)
        return FloatArray(frames) { (detrended[it] / (std + 1e-9)).toFloat() }
    }

    /** Pearson correlation at an integer frame shift (shift > 0 = audio later than the tab's zero). */
    internal fun correlation(tab: DoubleArray, audio: DoubleArray, offsetFrames: Int): Double {
        var overlap = 0
        var sx = 0.0
        var sy = 0.0
        var sxx = 0.0
        var syy = 0.0
        var sxy = 0.0
        var n = 0.0
        for (k in tab.indices) {
            val j = k - offsetFrames
            if (j >= audio.size) continue
            val x = tab[k]
            // Tab frames before the audio start count as silence, which penalises shifts that
            // leave tab onsets there.
            val y = if (j >= 0) audio[j] else 0.0
            if (j >= 0) overlap++
            sx += x
            sy += y
            sxx += x * x
            syy += y * y
            sxy += x * y
            n++
        }
        // Under 100 overlapping frames (5 s) scores 0, so tiny overlaps cannot spike.
        if (overlap < 100) return 0.0
        val cov = sxy - sx * sy / n
        val vx = sxx - sx * sx / n
        val vy = syy - sy * sy / n
        return if (vx > 1e-9 && vy > 1e-9) cov / sqrt(vx * vy) else 0.0
    }

    private fun smooth(x: DoubleArray, width: Int): DoubleArray {
        val w = DoubleArray(width) { 0.5 - 0.5 * cos(2 * PI * (it + 1) / (width + 1)) }
        val total = w.sum()
        val half = width / 2
        return DoubleArray(x.size) { i ->
            var s = 0.0
            for (k in 0 until width) {
                val j = i + k - half
                // Edge samples outside x are skipped but still divided by the full total, so ends
                // taper.
                if (j in x.indices) s += x[j] * w[k]
            }
            s / total
        }
    }

    private fun boxcar(x: DoubleArray, width: Int): DoubleArray {
        val csum = DoubleArray(x.size + 1)
        for (i in x.indices) csum[i + 1] = csum[i] + x[i]
        val half = width / 2
        return DoubleArray(x.size) { i ->
            val lo = max(0, i - half)
            val hi = min(x.size, i - half + width)
            (csum[hi] - csum[lo]) / width
        }
    }

    private fun percentile(x: DoubleArray, p: Double): Double {
        val sorted = x.copyOf().sorted()
        return sorted[min(sorted.size - 1, ((sorted.size - 1) * p).toInt())]
    }
}
