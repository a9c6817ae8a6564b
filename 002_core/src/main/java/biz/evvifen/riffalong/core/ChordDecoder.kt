package biz.evvifen.riffalong.core

import kotlin.math.abs
import kotlin.math.ln
import kotlinx.serialization.Serializable

/**
 * Frame-wise chord decoding: scores every vocabulary chord against the
 * model's six head distributions (sum of log-probabilities) and runs
 * Viterbi, where a chord change costs a penalty that depends on the
 * frame's position in the beat grid. Runs of the same chord become
 * `Segment`s.
 */
object ChordDecoder {

    @Serializable data class Segment(val start: Double, val end: Double, val label: String)

    /** A beat time plus its position within the bar, 1-based. */
    data class Beat(val time: Double, val position: Int)

    internal val roots =
        listOf("C", "C#", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B")

    /**
     * [components] for root C: triad label (quality * 12 + root + 1),
     * bass pitch class, then the 7th/9th/11th/13th labels; -1 = absent.
     */
    internal class Template(val suffix: String, val components: IntArray)

    /** Order matters: it fixes the vocabulary indices. */
    internal val templates: List<Template> = listOf(
        Template("min/b7", intArrayOf(13, 10, 0, 0, 0, 0)),
        Template("min/2", intArrayOf(13, 2, 0, 0, 0, 0)),
        Template("maj/b7", intArrayOf(1, 10, 0, 0, 0, 0)),
        Template("maj/2", intArrayOf(1, 2, 0, 0, 0, 0)),
        Template("sus4(b7)", intArrayOf(25, 0, 2, 0, 0, 0)),
        Template("sus2", intArrayOf(37, 0, 0, 0, 0, 0)),
        Template("sus4", intArrayOf(25, 0, 0, 0, 0, 0)),
        Template("13", intArrayOf(1, 0, 2, 1, 1, 1)),
        Template("11", intArrayOf(1, 0, 2, 1, 1, 0)),
        Template("min9", intArrayOf(13, 0, 2, 1, 0, 0)),
        Template("9", intArrayOf(1, 0, 2, 1, 0, 0)),
        Template("maj9", intArrayOf(1, 0, 1, 1, 0, 0)),
        Template("dim7", intArrayOf(49, 0, 3, 0, 0, 0)),
        Template("hdim7", intArrayOf(49, 0, 2, 0, 0, 0)),
        Template("min7", intArrayOf(13, 0, 2, 0, 0, 0)),
        Template("7", intArrayOf(1, 0, 2, 0, 0, 0)),
        Template("maj7", intArrayOf(1, 0, 1, 0, 0, 0)),
        Template("min/5", intArrayOf(13, 7, 0, 0, 0, 0)),
        Template("min/b3", intArrayOf(13, 3, 0, 0, 0, 0)),
        Template("maj/5", intArrayOf(1, 7, 0, 0, 0, 0)),
        Template("maj/3", intArrayOf(1, 4, 0, 0, 0, 0)),
        Template("dim", intArrayOf(49, 0, 0, 0, 0, 0)),
        Template("aug", intArrayOf(61, 0, 0, 0, 0, 0)),
        Template("min", intArrayOf(13, 0, 0, 0, 0, 0)),
        Template("maj", intArrayOf(1, 0, 0, 0, 0, 0)),
    )

    /**
     * Chord-change penalties on a downbeat, on the mid-bar beat and on
     * any other beat, indexed by beat kind - 2.
     */
    internal val beatPenalties = floatArrayOf(15f, 45f, 100f)

    /** Chord-change penalty on any frame when there is no beat grid. */
    internal const val anyFramePenalty = 30f

    internal class VocabularyChord(val name: String, val components: IntArray)

    internal val vocabulary: List<VocabularyChord> by lazy {
        val out = mutableListOf(VocabularyChord("N", intArrayOf(0, -1, -1, -1, -1, -1)))
        val seen = mutableSetOf<List<Int>>()
        for (t in templates) {
            for (r in roots.indices) {
                val c = t.components.copyOf()
                // Keeps the quality block and rotates the root within it. Example: "min/b7" triad
                // 13 at D (r = 2) gives 12 + (12 + 2) % 12 + 1 = 15.
                if (c[0] > 0) c[0] = (c[0] - 1) / 12 * 12 + (c[0] - 1 + r) % 12 + 1
                // The bass is stored relative to C and transposed mod 12; -1 (only on N) stays -1.
                if (c[1] >= 0) c[1] = (c[1] + r) % 12
                // When two chords share a component vector, only the first keeps its index, so
                // template order decides its name.
                if (seen.add(c.toList())) out += VocabularyChord("${roots[r]}:${t.suffix}", c)
            }
        }
        out
    }

    /**
     * @param beats beat grid; `null` (or a single beat) lets the chord
     *   change on any frame at [anyFramePenalty].
     */
    fun decode(p: ChordProbabilities, beats: List<Beat>?, frameSeconds: Double): List<Segment> {
        val nf = p.frames
        if (nf <= 0) return emptyList()
        val vocab = vocabulary
        val vn = vocab.size

        val lTriad = logs(p.triad); val lBass = logs(p.bass)
        val lSuffix = arrayOf(logs(p.seventh), logs(p.ninth), logs(p.eleventh), logs(p.thirteenth))
        val stride = intArrayOf(4, 4, 3, 3)

        val scores = FloatArray(nf * vn)
        val vComps = Array(vn) { vocab[it].components }
        for (t in 0 until nf) {
            for (j in 0 until vn) {
                val c = vComps[j]
                // Each frame has 73 triad and 13 bass classes. The +1 maps bass -1 to class 0.
                var s = lTriad[t * 73 + c[0]] + lBass[t * 13 + c[1] + 1]
                for (k in 0 until 4) {
                    // A -1 skips that head, so N is scored only on triad and bass. A 0 still
                    // scores that head's class 0. Strides 4,4,3,3 are the class counts of these
                    // heads.
                    if (c[2 + k] >= 0) s += lSuffix[k][t * stride[k] + c[2 + k]]
                }
                scores[t * vn + j] = s
            }
        }

        // 0 = between beats (no change), 1 = any frame,
        // 2 = downbeat, 3 = mid-bar beat, 4 = other beat
        val kind = beatArray(nf, beats, frameSeconds)

        var dp = FloatArray(vn) { Float.NEGATIVE_INFINITY }
        // Only N is reachable at frame 0, so the path always starts on N.
        dp[0] = scores[0]
        var prev = dp.copyOf()
        // Short backpointers hold at most 1 + 25 * 12 = 301 chords.
        val back = ShortArray(nf * vn) { -1 }
        var argmaxPrev = argmax(dp)

        for (t in 1 until nf) {
            // Switching means taking the best previous chord minus the penalty. Kind 0 allows only
            // staying on the same chord.
            val alt = when (val k = kind[t].toInt()) {
                0 -> null
                1 -> prev[argmaxPrev] - anyFramePenalty
                else -> prev[argmaxPrev] - beatPenalties[k - 2]
            }
            val row = t * vn
            if (alt == null) {
                for (j in 0 until vn) {
                    dp[j] = prev[j] + scores[row + j]
                    back[row + j] = j.toShort()
                }
            } else {
                val ap = argmaxPrev.toShort()
                for (j in 0 until vn) {
                    // Strict comparison: on a tie the chord switches. The best previous chord
                    // always stays, because its own score beats itself minus a positive penalty.
                    if (prev[j] > alt) {
                        dp[j] = prev[j] + scores[row + j]
                        back[row + j] = j.toShort()
                    } else {
                        dp[j] = alt + scores[row + j]
                        back[row + j] = ap
                    }
                }
            }
            argmaxPrev = argmax(dp)
            // Swapping the arrays means the last frame's scores end up in prev.
            val tmp = prev; prev = dp; dp = tmp
        }

        val path = IntArray(nf)
        path[nf - 1] = argmax(prev)
        for (t in nf - 2 downTo 0) {
            path[t] = back[(t + 1) * vn + path[t + 1]].toInt()
        }

        val segs = mutableListOf<Segment>()
        var s0 = 0
        for (t in 0 until nf) {
            if (t + 1 == nf || path[t + 1] != path[t]) {
                // Segments are contiguous. Example: frames 0..2 at 0.1 s give 0.0 to 0.3.
                segs += Segment(s0 * frameSeconds, (t + 1) * frameSeconds, vocab[path[t]].name)
                s0 = t + 1
            }
        }
        return segs
    }

    /**
     * ln(0) is negative infinity, which rules out any chord using that class in that frame.
     */
    private fun logs(x: FloatArray) = FloatArray(x.size) { ln(x[it]) }

    /**
     * Per-frame change kind. Without a usable beat grid every frame is 1.
     * Otherwise frames strictly between two beats get 0, beat frames get
     * 4, downbeats 2 and, for an even number of beats per bar, the
     * mid-bar beat 3; frames outside the beat span stay 1.
     */
    internal fun beatArray(frames: Int, beats: List<Beat>?, frameSeconds: Double): ByteArray {
        val kinds = ByteArray(frames) { 1 }
        if (beats == null || beats.size <= 1) return kinds
        val valid = beats.mapNotNull { b ->
            val f = kotlin.math.round(b.time / frameSeconds)
            // A beat that rounds outside the frames is dropped.
            if (f in 0.0..(frames - 1).toDouble()) ValidBeat(f.toInt(), b.position) else null
        }
        if (valid.isEmpty()) return kinds

        for (i in 0 until valid.lastIndex) {
            val f0 = valid[i].frame
            val f1 = valid[i + 1].frame
            // Adjacent beat frames leave no gap to lock.
            if (f0 + 1 < f1) {
                for (gf in (f0 + 1) until f1) kinds[gf] = 0
            }
        }

        val maxPos = valid.maxOf { it.position }
        for (b in valid) kinds[b.frame] = 4
        for (b in valid) {
            // Downbeats override the plain beat kind 4.
            if (b.position == 1) kinds[b.frame] = 2
        }
        if (maxPos % 2 == 0) {
            // Example: 4 beats per bar gives position 3.
            val half = maxPos / 2 + 1
            for (b in valid) {
                if (b.position == half) kinds[b.frame] = 3
            }
        }
        return kinds
    }

    /**
     * Beat-in-bar positions (1-based) from which beats coincide with a
     * downbeat; the meter is the median gap between downbeats, 4 when
     * there are fewer than two.
     */
    fun positions(beats: DoubleArray, downbeats: DoubleArray): IntArray {
        if (beats.isEmpty()) return intArrayOf()
        // A beat counts as a downbeat when their times are within 1e-4.
        val isDown = BooleanArray(beats.size) { i -> downbeats.any { abs(it - beats[i]) < 1e-4 } }
        val downIdx = isDown.indices.filter { isDown[it] }
        var meter = 4
        val gaps = (1 until downIdx.size).map { downIdx[it] - downIdx[it - 1] }.sorted()
        if (gaps.isNotEmpty()) {
            val m = gaps.size
            val lower = gaps[(m - 1) / 2]
            val upper = gaps[m / 2]
            // With an even count the two middle gaps are averaged and truncated. Example: [3, 4]
            // gives 3.
            meter = if (m % 2 == 1) lower else ((lower + upper) / 2.0).toInt()
            meter = maxOf(meter, 1)
        }
        var position: Int? = null
        // With no downbeats, counting starts at 1 on the first beat. Otherwise the first beat
        // counts back from the first downbeat. Example: meter 4, downbeat at index 2: ((0 - 2) % 4
        // + 4) % 4 + 1 = 3.
        val first = downIdx.firstOrNull() ?: 0
        return IntArray(beats.size) { i ->
            position = when {
                isDown[i] -> 1
                // Counts up from the previous beat, wraps after meter, and restarts at 1 on every
                // downbeat.
                position != null -> position!! % meter + 1
                else -> ((i - first) % meter + meter) % meter + 1
            }
            position!!
        }
    }

    private class ValidBeat(val frame: Int, val position: Int)

    private fun argmax(x: FloatArray): Int {
        var best = 0
        /**
         * Ties keep the lowest index, so N wins a tie.
         */
        for (i in 1 until x.size) if (x[i] > x[best]) best = i
        return best
    }
}
