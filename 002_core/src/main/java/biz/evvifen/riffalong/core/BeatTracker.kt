package biz.evvifen.riffalong.core

import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/** Beat tracking by an autocorrelation tempo estimate plus dynamic-programming
 *  beat tracking. Deterministic and dependency-free.
 *  Returns beat times in seconds. */
object BeatTracker {
    /** Onset-envelope frames per second. */
    const val fps = 100.0
    /** Offset in seconds added to every beat time. */
    const val latency = 0.046

    /** Core tracker over pre-decoded mono PCM at [sampleRate]. */
    fun beatsFromMono(
        mono: FloatArray,
        sampleRate: Double,
        priorBPM: Double = 120.0,
        tightness: Double = 400.0,
    ): DoubleArray = beats(onsetEnvelope(mono, sampleRate), priorBPM, tightness)

    /** Beat times from an onset envelope at [fps] frames per second; empty when the
     *  envelope has 200 frames or fewer. */
    fun beats(envelope: FloatArray, priorBPM: Double = 120.0, tightness: Double = 400.0): DoubleArray {
        // 200 frames is 2 s of envelope; anything that short returns no beats.
        if (envelope.size <= 200) return doubleArrayOf()
        val period = tempoPeriod(envelope, priorBPM)
        val frames = track(envelope, period, tightness)
        // Frame 250 maps to 250 / 100 + 0.046 = 2.546 s.
        return DoubleArray(frames.size) { frames[it] / fps + latency }
    }

    // -- Onset envelope ---------------------------------------------------------

    /**  Spectral-flux onset strength at [fps] frames per second: a 2048-point
     *  periodic Hann STFT, the flux computed on log-compressed magnitudes
     *  limited to bins below 5 kHz, one-sided (only rising energy counts), then
     *  whitened by subtracting a 51-frame local mean and scaled to unit
     *  standard deviation. */
    fun onsetEnvelope(mono: FloatArray, sampleRate: Double): FloatArray {
        val frame = 2048
        // At 44.1 kHz the hop is 441 samples. Other rates keep a fractional hop, so frames stay at
        // exactly fps.
        val hop = sampleRate / fps
        // Half a frame of zeros on each side centres frame t on input sample t x hop.
        val pad = frame / 2
        val signal = FloatArray(mono.size + 2 * pad)
        System.arraycopy(mono, 0, signal, pad, mono.size)
        // One second at 44.1 kHz gives (44100 + 2048 - 2048) / 441 = 100 frames.
        val frames = ((signal.size - frame) / hop).toInt()
        if (frames <= 2) return FloatArray(0)
        val fft = makeRealFFT(frame)
        // Periodic Hann window.
        val window = FloatArray(frame) { (0.5 - 0.5 * cos(2.0 * PI * it / frame)).toFloat() }
        val bins = frame / 2
        var previous = FloatArray(bins)
        var current = FloatArray(bins)
        val segment = FloatArray(frame)
        val rr = FloatArray(bins + 1)
        val ii = FloatArray(bins + 1)
        val raw = FloatArray(frames)
        val binHz = sampleRate / frame
        // At 44.1 kHz a bin is about 21.5 Hz, so top is 232. Bin 0 (DC) is skipped below.
        val top = minOf(bins, (5000.0 / binHz).toInt())
        for (t in 0 until frames) {
            val start = (t * hop).toInt()
            for (n in 0 until frame) segment[n] = signal[start + n] * window[n]
            fft.forward(segment, rr, ii)
            var flux = 0f
            for (k in 1 until top) {
                current[k] = ln(1f + 100f * sqrt(rr[k] * rr[k] + ii[k] * ii[k])) // C = 100 compression
                // Frame 0 has no predecessor, so its flux stays 0.
                if (t > 0) flux += max(0f, current[k] - previous[k])
            }
            raw[t] = flux
            // Swapping reuses both buffers. Bins from top upward are never written and stay 0.
            val swap = previous; previous = current; current = swap
        }
        // Local whitening: subtract a window mean over +-half frames.
        val half = 25
        // Prefix sums in Double give each window mean in constant time. Near the ends the window
        // is clipped and averages fewer frames.
        val prefix = DoubleArray(frames + 1)
        for (k in 0 until frames) prefix[k + 1] = prefix[k] + raw[k]
        val env = FloatArray(frames)
        for (t in 0 until frames) {
            val lo = max(0, t - half)
            val hi = min(frames, t + half + 1)
            env[t] = max(0f, raw[t] - ((prefix[hi] - prefix[lo]) / (hi - lo)).toFloat())
        }
        // Scale to unit standard deviation.
        val deviation = (standardDeviation(env)).coerceAtLeast(1e-9f)
        return FloatArray(frames) { env[it] / deviation }
    }

    // -- Tempo + Viterbi --------------------------------------------------------

    /**  Dominant onset period in frames: autocorrelation over the lags of
     *  0.75-1.33x the prior tempo, each weighted by a log-Gaussian
     *  (sigma 0.25 octaves) around [priorBPM]. */
    internal fun tempoPeriod(env: FloatArray, priorBPM: Double): Int {
        // 6000 is 60 s x 100 fps, so lag = 6000 / BPM. At 120 BPM the lags run 37..67 and the
        // fallback period is 50.
        val shortest = max(1, floor(6000.0 / (priorBPM * 1.33)).toInt())
        val longest = ceil(6000.0 / (priorBPM * 0.75)).toInt()
        var best = Double.NEGATIVE_INFINITY
        var period = (6000.0 / priorBPM).toInt()
        val used = min(env.size, 9000) // at most 90 s of envelope
        // Without room for the longest lag, the prior period is returned unchanged.
        if (longest >= used) return period
        for (lag in shortest..longest) {
            var acf = 0.0
            for (t in lag until used) acf += env[t].toDouble() * env[t - lag].toDouble()
            // Dividing by the overlap count keeps long lags from scoring lower merely for summing
            // fewer products.
            acf /= (used - lag).toDouble()
            val bpm = 6000.0 / lag
            // Lag 37 is 162.2 BPM, 1.74 sigma above 120, giving a weight of about 0.22.
            val octaves = log2(bpm / priorBPM) / 0.25 // sigma = 0.25 octaves
            val gaussian = exp(-0.5 * octaves * octaves)
            // Strict comparison keeps the shortest lag on ties.
            if (acf * gaussian > best) { best = acf * gaussian; period = lag }
        }
        return period
    }

    /**  Dynamic-programming beat tracking over frames. Each frame's local score
     *  is the envelope convolved with a Gaussian kernel of sigma P/32; it links
     *  to the best predecessor in [-2P, -P/2] frames under the penalty
     *  `-tightness x (log(-k/P))^2`. Returns beat frames, trimmed to the span
     *  where beats are strong. */
    internal fun track(env: FloatArray, period: Int, tightness: Double): IntArray {
        val frames = env.size
        // Period 50 gives sigma 1.5625, radius 6 and a 13-tap kernel.
        val sigma = max(1.0, period / 32.0)
        val radius = (4.0 * sigma).toInt()
        val kernel = DoubleArray(2 * radius + 1) { val x = (it - radius) / sigma; exp(-0.5 * (x * x)) }
        // Local score: env convolved with the kernel (centre alignment, zero tails).
        val local = DoubleArray(frames)
        for (t in 0 until frames) {
            var f = 0.0
            for (k in kernel.indices) {
                val j = t + k - radius
                if (j in 0 until frames) f += kernel[k] * env[j]
            }
            local[t] = f
        }
        // Period 50 allows predecessors 100..25 frames back. The penalty is 0 at exactly 50 and
        // -400 x (ln 2)^2, about -192, at 100.
        val spanStart = -2 * period; val spanEnd = -period / 2
        val spanCount = max(spanEnd - spanStart + 1, 0)
        val penalty = DoubleArray(spanCount) { i -> val l = ln(-(spanStart + i).toDouble() / period); -tightness * (l * l) }
        val cumulative = DoubleArray(frames)
        val choice = IntArray(frames) { -1 }
        for (t in 0 until frames) {
            var bestScore = Double.NEGATIVE_INFINITY; var bestPrev = -1
            for (i in 0 until spanCount) {
                val j = t + spanStart + i
                if (j < 0) continue
                val s = cumulative[j] + penalty[i]
                if (s > bestScore) { bestScore = s; bestPrev = j }
            }
            // A non-positive best predecessor starts a fresh chain. Its choice stays -1, which
            // ends the backtrack.
            if (bestPrev >= 0 && bestScore > 0.0) { cumulative[t] = local[t] + bestScore; choice[t] = bestPrev }
            else cumulative[t] = local[t]
        }
        // Backtrack from the last local maximum scoring above half the median maximum.
        val ends = ArrayList<Int>()
        // The test is strict on the left and non-strict on the right, so a plateau yields only its
        // first frame.
        for (t in 1 until frames - 1) if (cumulative[t] > cumulative[t - 1] && cumulative[t] >= cumulative[t + 1]) ends += t
        if (ends.isEmpty()) return IntArray(0)
        val sortedEnds = ends.map { cumulative[it] }.sorted()
        // For an even count this picks the upper of the two middle values.
        val median = sortedEnds[sortedEnds.size / 2]
        var frame = ends.lastOrNull { cumulative[it] > 0.5 * median } ?: ends.last()
        val beatFrames = ArrayList<Int>()
        // Predecessors are always earlier frames, so the walk ends.
        while (frame >= 0) { beatFrames.add(frame); frame = choice[frame] }
        beatFrames.reverse()
        // Trim leading and trailing beats whose local score is below half the RMS.
        val strengths = DoubleArray(beatFrames.size) { local[beatFrames[it]] }
        var energy = 0.0
        for (s in strengths) energy += s * s
        // Strengths 3 and 4 give an RMS of 3.54 and a threshold of 1.77.
        val threshold = 0.5 * sqrt(energy / max(strengths.size, 1))
        val first = strengths.indexOfFirst { it >= threshold }
        val last = strengths.indexOfLast { it >= threshold }
        if (first < 0 || last < 0) return beatFrames.toIntArray()
        return beatFrames.toIntArray().copyOfRange(first, last + 1)
    }

    private fun standardDeviation(x: FloatArray): Float {
        if (x.isEmpty()) return 0f
        var mean = 0f
        for (v in x) mean += v
        mean /= x.size
        var variance = 0f
        for (v in x) variance += (v - mean) * (v - mean)
        // Population deviation: divides by n, not n - 1.
        return sqrt(variance / x.size)
    }
}
