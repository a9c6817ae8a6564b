package biz.evvifen.riffalong.core

import kotlin.Double.Companion.POSITIVE_INFINITY
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Post-processing of tracked beats and downbeats: estimating the usual bar
 * length, filling in missed beats and fitting a regular grid of bars to the
 * detected downbeats.
 */
internal object Bars {

    /**
     * The most common spacing, in beats, between consecutive detected
     * downbeats, counting only spacings of 2 to 7 beats; 4 when none qualify.
     * Ties go to the smaller spacing.
     */
    internal fun usualLength(downbeatIndices: IntArray): Int {
        val counts = HashMap<Int, Int>()
        for (i in 1 until downbeatIndices.size) {
            val d = downbeatIndices[i] - downbeatIndices[i - 1]
            if (d in 2..7) counts[d] = (counts[d] ?: 0) + 1
        }
        if (counts.isEmpty()) return 4
        var best = -1
        // Keys are visited in ascending order and only a strictly higher count replaces the best,
        // so ties keep the smaller spacing.
        for (L in counts.keys.sorted()) if (best < 0 || counts.getValue(L) > counts.getValue(best)) best = L
        // When 2 wins but 4-beat spacings are at least half as common, prefer 4.
        if (best == 2 && (counts[4] ?: 0) * 2 >= counts.getValue(2)) return 4
        return best
    }

    // Penalties for the bar grid fitted in regularDownbeats.
    const val short_ = 0.75
    const val long_ = 0.75
    const val miss = 1.0
    const val falseDownbeat = 0.25

    /**
     * Where a gap between beats is wider than [ratio] times the median of the
     * surrounding gaps (up to [window] on each side), insert evenly spaced
     * beats into it.
     */
    fun filledBeats(beats: DoubleArray, ratio: Double = 1.6, window: Int = 8): DoubleArray {
        if (beats.size < 4) return beats.copyOf()
        val delta = DoubleArray(beats.size - 1) { beats[it + 1] - beats[it] }
        val out = DoubleList(beats.size * 2)
        out.add(beats[0])
        for (i in delta.indices) {
            val d = delta[i]
            val lo = max(0, i - window); val hi = min(delta.size, i + window + 1)
            // Neighbouring gaps within the window, leaving out this gap itself.
            val around = DoubleArray(i - lo + (hi - (i + 1))).also {
                delta.copyInto(it, 0, lo, i); delta.copyInto(it, i - lo, i + 1, hi)
            }
            // With no neighbouring gaps the ratio is 1, so nothing is inserted.
            val local = if (around.isEmpty()) d else median(around)
            // Rounded, not truncated: the number of beat intervals the gap most likely spans.
            val q = Math.rint(d / local)
            // Not finite when the local median is zero.
            if (q.isFinite()) {
                val skipped = q.toInt()
                // Example: neighbouring gaps of 0.5 and a gap of 1.5 give q = 3, so beats go in at
                // +0.5 and +1.0.
                if (d > ratio * local && skipped >= 2) {
                    for (k in 1 until skipped) out.add(beats[i] + d * k / skipped)
                }
            }
            out.add(beats[i + 1])
        }
        return out.toDoubleArray()
    }

    internal fun median(x: DoubleArray): Double {
        val s = x.sortedArray()
        val n = s.size
        return if (n % 2 == 1) s[n / 2] else (s[n / 2 - 1] + s[n / 2]) / 2
    }

    /**
     * Fits a regular grid of bars of the usual length to the detected
     * downbeats with a Viterbi pass and returns the beats that start a bar on
     * the best path. Shorter bars, or bars up to two beats longer, cost a
     * penalty; a detected downbeat inside a bar costs [miss]-like 1.0, a bar
     * start without a detected downbeat costs [falseDownbeat].
     */
    fun regularDownbeats(beats: DoubleArray, downbeats: DoubleArray): DoubleArray {
        val n = beats.size
        if (n < 4) return downbeats.copyOf()
        val detected = beats.indices.filter { i ->
            downbeats.any { abs(it - beats[i]) < 1e-4 }
        }.toIntArray()
        val L = usualLength(detected)
        val isDownbeat = BooleanArray(n).also { d -> detected.forEach { d[it] = true } }
        // p is the bar position and q the beat index; position 0 is a bar start.
        fun cost(p: Int, q: Int) = if (isDownbeat[q]) (if (p == 0) 0.0 else 1.0) else (if (p == 0) falseDownbeat else 0.0)

        // Positions 0..L-1 follow a regular bar; L and L+1 are the one or two extra beats of a
        // longer bar.
        val states = L + 2
        // The first beat may sit anywhere in a regular bar, but not in the extra positions.
        var cur = DoubleArray(states) { p -> if (p < L) cost(p, 0) else POSITIVE_INFINITY }
        val back = Array(n) { IntArray(states) }
        fun relax(next: DoubleArray, i: Int, p: Int, q: Int, penalty: Double) {
            val v = cur[p] + penalty + cost(q, i)
            if (v < next[q]) { next[q] = v; back[i][q] = p }
        }
        for (i in 1 until n) {
            val next = DoubleArray(states) { POSITIVE_INFINITY }
            for (p in 0 until states) when {
                cur[p] == POSITIVE_INFINITY -> {}
                // Restarting a bar early costs long_.
                p < L - 1 -> { relax(next, i, p, p + 1, 0.0); relax(next, i, p, 0, long_) }
                p == L - 1 -> { relax(next, i, p, 0, 0.0); relax(next, i, p, L, long_) }
                // Each extra beat costs long_. With L = 4, a 6-beat bar costs 1.5.
                p == L -> { relax(next, i, p, 0, 0.0); relax(next, i, p, L + 1, long_) }
                else -> relax(next, i, p, 0, 0.0)
            }
            cur = next
        }
        var q = cur.indices.minBy { cur[it] }
        val path = IntArray(n).also { it[n - 1] = q }
        for (i in n - 1 downTo 1) { q = back[i][q]; path[i - 1] = q }
        // Bar starts are the beats whose state on the best path is 0.
        return beats.indices.filter { path[it] == 0 }.map { beats[it] }.toDoubleArray()
    }
}
