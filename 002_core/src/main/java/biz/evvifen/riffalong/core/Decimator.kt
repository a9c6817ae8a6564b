package biz.evvifen.riffalong.core

import kotlin.math.PI

/**
 * Decimate-by-2 FIR anti-aliasing filter: a 349-tap Kaiser-windowed sinc low-pass,
 * followed by keeping every second output sample.
 */
object Decimator {
    const val taps = 349
    private val h = FloatArray(taps).also { coeffs ->
        val cutoff = 0.239125
        val beta = 12.26526
        val center = (taps - 1) / 2.0
        val i0Beta = besselI0(beta)
        val k = DoubleArray(taps) { n ->
            val x = 2 * cutoff * (n - center)
            val sinc = if (x == 0.0) 1.0 else Math.sin(PI * x) / (PI * x)
            // r runs from -1 at the first tap to 1 at the last. The window is 1 at the centre and
            // 1/I0(beta) at both ends.
            val r = 2 * n.toDouble() / (taps - 1) - 1
            2 * cutoff * sinc * besselI0(beta * Math.sqrt(1 - r * r)) / i0Beta
        }
        val sum = k.sum()
        for (i in 0 until taps) coeffs[i] = (k[i] / sum).toFloat()   // normalized to unit gain at DC
    }

    /** A copy of the 349-tap filter coefficients, normalized to unit sum. */
    val filter: FloatArray get() = h.copyOf()

    /** FIR convolve + subsample by 2: out[i] = sum_k h[k]*x[2*i - 174 + k], with zeros outside x. */
    fun half(x: FloatArray): FloatArray {
        // Gives ceil(size/2) outputs, one per even input sample. For example, 5 samples give 3
        // outputs.
        val n = (x.size + 1) / 2
        if (n <= 0) return FloatArray(0)
        // A shift of 174 centres the symmetric filter, so output i lines up with x[2i].
        val delay = (taps - 1) / 2
        // x[j] maps to padded position j+delay; only the samples some output tap reaches are copied,
        // split into even/odd lanes (x[j] -> lane (j + delay) & 1 at index (j + delay) >> 1)
        val padLen = 2 * (n - 1) + taps
        // Samples past padLen-delay are never reached by any tap.
        val nx = minOf(x.size, padLen - delay)
        val evenLen = (padLen + 1) / 2; val oddLen = padLen / 2
        val even = FloatArray(evenLen); val odd = FloatArray(oddLen)
        // Padded position 2i+k has the parity of k, so tap k reads one lane at index i + k/2.
        for (j in 0 until nx) { val p = j + delay; if (p and 1 == 0) even[p shr 1] = x[j] else odd[p shr 1] = x[j] }
        val out = FloatArray(n)
        // Outputs are summed in blocks of 2048, so each pass over the taps covers a bounded slice.
        // The sums match an unblocked loop.
        val block = 2048
        var i0 = 0
        while (i0 < n) {
            val i1 = minOf(i0 + block, n)
            for (k in 0 until taps) {
                val hk = h[k]; val lane = if (k and 1 == 0) even else odd; val off = k shr 1
                for (i in i0 until i1) out[i] += hk * lane[i + off]
            }
            i0 = i1
        }
        return out
    }

    // Modified Bessel function I0 by its power series, for the Kaiser window.
    internal fun besselI0(x: Double): Double {
        var sum = 1.0; var term = 1.0
        val q = x * x / 4.0
        var k = 1.0
        // Stops once a term falls below 1e-17 of the sum, which is past double precision.
        while (term > 1e-17 * sum) { term *= q / (k * k); sum += term; k++ }
        return sum
    }
}
