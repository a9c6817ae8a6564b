package biz.evvifen.riffalong.core

import kotlin.math.abs

/**
 * Fills automatic sync points around a hand-placed anchor: each point is
 * predicted from the audio beat grid, phase-locked to the anchor, and then
 * refined against the per-group onset flux.
 */
object SyncPointFitter {
    /**
     * Writes a point at every `every`-th tab beat whose tab time lies inside
     * `range`, skipping the anchor's own beat. Returns an empty list if there
     * are too few beats to fill against.
     */
    fun fill(tabBeats: DoubleArray, tabNotes: Map<String, DoubleArray>,
             flux: Map<String, FloatArray>, audioBeats: DoubleArray,
             anchor: SyncPoint, range: ClosedFloatingPointRange<Double>, every: Int = 4): List<SyncPoint> {
        // position() reads tabBeats[1], so at least two tab beats are required.
        if (tabBeats.size <= 1 || audioBeats.size <= 4) return emptyList()
        // Fractional tab-beat index of the anchor. It is extrapolated, so it can be negative or
        // past the last beat.
        val kf = position(anchor.tabTime, tabBeats)
        val k0 = kf.rounded().toInt()
        val localIBI = ibi(anchor.audioTime, audioBeats)
        // Moves the anchor back to its whole beat. For example, kf 10.25, k0 10 and a 0.5 s
        // interval give anchor.audioTime - 0.125.
        val anchorBeatAudio = anchor.audioTime - (kf - k0) * localIBI
        val j0 = nearestIndex(anchorBeatAudio, audioBeats)
        // Offset of the anchor's beat from its nearest audio beat, in beats.
        val phase = (anchorBeatAudio - audioBeats[j0]) / localIBI
        val out = mutableListOf<SyncPoint>()
        // Starting at k0 % every visits only beats congruent to k0. A negative k0 gives a negative
        // start, which the k >= 0 check filters out. `every` must be positive.
        var k = k0 % every
        while (k < tabBeats.size) {
            // Assumes one audio beat per tab beat, counted from the anchor's pairing.
            val j = j0 + (k - k0)
            if (k != k0 && k >= 0 && tabBeats[k] in range && j in audioBeats.indices) {
                val t = tabBeats[k]
                // The phase is scaled by the local interval, so it stays the same fraction of a
                // beat as the tempo drifts.
                val predicted = audioBeats[j] + phase * ibi(audioBeats[j], audioBeats)
                val beat = ibi(predicted, audioBeats)
                // Tab-time length of this beat. The last beat uses the gap before it.
                val tabBeatLength =
                    if (k + 1 < tabBeats.size) tabBeats[k + 1] - t else t - tabBeats[k - 1]
                // Audio seconds per tab unit. A 0.5 s beat over a 1.0 tab gap gives 0.5. The floor
                // guards against duplicate tab beats.
                val refined = refine(predicted, t, beat, beat / maxOf(tabBeatLength, 0.001), tabNotes, flux)
                out.add(SyncPoint(refined, t, automatic = true))
            }
            k += every
        }
        return removingOutliers(out)
    }

    /**
     * Replaces any point whose `tabTime - audioTime` offset differs by more
     * than `tolerance` from the linear extrapolation from its left neighbours,
     * from its right neighbours and from the mean of its two immediate
     * neighbours; such a point is moved to that mean offset. Lists with fewer
     * than five points are returned unchanged.
     */
    internal fun removingOutliers(points: List<SyncPoint>, tolerance: Double = 0.06): List<SyncPoint> {
        if (points.size < 5) return points
        val gap = DoubleArray(points.size) { points[it].tabTime - points[it].audioTime }
        val out = points.toMutableList()
        // The first two and last two points are never changed.
        for (i in 2 until gap.size - 2) {
            // Predictions read the original gaps, so a corrected point does not sway its
            // neighbours' tests.
            val fromLeft = 2 * gap[i - 1] - gap[i - 2]
            val fromRight = 2 * gap[i + 1] - gap[i + 2]
            val between = (gap[i - 1] + gap[i + 1]) / 2
            if (abs(gap[i] - fromLeft) > tolerance && abs(gap[i] - fromRight) > tolerance &&
                abs(gap[i] - between) > tolerance) {
                // Keeps tabTime and moves audioTime. With gaps 1.0, 1.0, 1.2, 1.0, 1.0, the middle
                // point is off by 0.2 from all three estimates, so its gap becomes 1.0.
                out[i] = out[i].copy(audioTime = points[i].tabTime - between)
            }
        }
        return out
    }

    internal fun refine(predicted: Double, tabTime: Double, beat: Double, scale: Double,
                        tabNotes: Map<String, DoubleArray>, flux: Map<String, FloatArray>): Double {
        // Searches ±1/4 beat around the prediction in 10 ms steps; on a tie the
        // candidate closer to the prediction wins.
        var best = predicted
        var bestScore = Double.NEGATIVE_INFINITY
        // Steps are 10 ms each. A 0.5 s beat gives 12.5, which rounds to 13, so 27 candidates are
        // tried.
        val range = (0.25 * beat * 100).rounded().toInt()
        for (step in -range..range) {
            val audio = predicted + step / 100.0
            val s = alignment(audio, tabTime, beat, scale, tabNotes, flux)
            when {
                // The 1e-9 margin keeps rounding noise from counting as an improvement.
                s > bestScore + 1e-9 -> { bestScore = s; best = audio }
                kotlin.math.abs(s - bestScore) <= 1e-9 &&
                    kotlin.math.abs(audio - predicted) < kotlin.math.abs(best - predicted) ->
                    { bestScore = s; best = audio }
            }
        }
        return best
    }

    internal fun alignment(audio: Double, tabTime: Double, beat: Double, scale: Double,
                           tabNotes: Map<String, DoubleArray>, flux: Map<String, FloatArray>): Double {
        // For each group, the mean flux at the audio positions of the tab notes
        // within ±2 beats of tabTime; the group means are summed.
        val window = 2 * beat / scale
        var score = 0.0
        for ((group, notes) in tabNotes) {
            val f = flux[group] ?: continue
            var sum = 0.0
            var n = 0
            for (note in notes) {
                if (note in (tabTime - window)..<(tabTime + window)) {
                    // Flux is indexed at 100 frames per second. Notes are placed linearly around
                    // tabTime, and indices outside the array are skipped.
                    val idx = ((audio + (note - tabTime) * scale) * 100).rounded().toInt()
                    if (idx in f.indices) { sum += f[idx]; n++ }
                }
            }
            if (n > 0) score += sum / n
        }
        return score
    }

    internal fun position(time: Double, beats: DoubleArray): Double {
        // Beats must be ascending. Times before the first beat are extrapolated with the first
        // gap.
        if (time <= beats[0]) return (time - beats[0]) / (beats[1] - beats[0])
        for (i in 1 until beats.size) {
            if (beats[i] >= time)
                // The 1e-6 floor avoids dividing by zero on duplicate beats.
                return i - 1 + (time - beats[i - 1]) / maxOf(beats[i] - beats[i - 1], 1e-6)
        }
        return beats.size - 1 + (time - beats[beats.size - 1]) / (beats[beats.size - 1] - beats[beats.size - 2])
    }

    internal fun nearestIndex(time: Double, beats: DoubleArray): Int {
        var best = 0
        for (i in 1 until beats.size)
            // The strict < keeps the lower index on ties.
            if (kotlin.math.abs(beats[i] - time) < kotlin.math.abs(beats[best] - time)) best = i
        return best
    }

    internal fun ibi(time: Double, beats: DoubleArray): Double {
        val j = nearestIndex(time, beats)
        val lo = maxOf(0, j - 4)
        val hi = minOf(beats.size - 1, j + 4)
        // With fewer than two beats this falls back to 0.5 s.
        if (hi <= lo) return 0.5
        // Up to eight gaps are taken from four beats either side. The median resists a missed or
        // extra beat, and an even count takes the upper median.
        val gaps = DoubleArray(hi - lo) { beats[lo + it + 1] - beats[lo + it] }
        gaps.sort()
        return gaps[gaps.size / 2]
    }
}
