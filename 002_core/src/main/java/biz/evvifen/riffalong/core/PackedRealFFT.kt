/*
 * Transforms a power-of-two run of real samples into its spectrum from DC to Nyquist and back,
 * both through one shared half-size complex FFT. The constructor builds the bit-reversal and
 * twiddle tables once. Forward and inverse load the scratch re and im arrays in bit-reversed
 * order, call transform, and then unpack the result. The spectrum arrays must hold half + 1 bins,
 * and the sample array must hold size entries.
 */
package biz.evvifen.riffalong.core

import kotlin.math.cos
import kotlin.math.sin

/**
 * Packed real FFT: the real input is packed into a half-size complex FFT
 * (even samples real, odd samples imaginary), then split into the real
 * spectrum up to Nyquist.
 *
 * Not thread-safe (scratch arrays reused). Structure: bit-reversal
 * permutation, a radix-4 first pass, then radix-2 passes, then the split step.
 */
class PackedRealFFT(override val size: Int) : RealFFT {
    init {
        require(size > 1 && (size and (size - 1)) == 0) { "FFT size must be a power of two" }
    }
    private val half = size / 2
    private val bitReversed: IntArray
    private val stageCos: DoubleArray
    private val stageSin: DoubleArray
    private val splitCos: DoubleArray
    private val splitSin: DoubleArray
    private val re = DoubleArray(half)
    private val im = DoubleArray(half)

    init {
        val m = half
        val bits = m.countTrailingZeroBits()
        // Each index has its low bits reversed. For m = 8 (three bits), 1 maps to 4 and 3 maps to
        // 6, so the in-place core produces its bins in natural order.
        bitReversed = IntArray(m) { i ->
            var r = 0
            for (b in 0 until bits) if (i and (1 shl b) != 0) r = r or (1 shl (bits - 1 - b))
            r
        }
        // Stage h's twiddles live at stage[h + j] = exp(-πi·j/h); at least two entries.
        stageCos = DoubleArray(maxOf(m, 2))
        stageSin = DoubleArray(maxOf(m, 2))
        var h = 1
        // Stage h fills slots h through 2h − 1, and h stays below m, so every slot fits. For h =
        // 2, slot 2 is 1 and slot 3 is −i. When m = 1 the loop never runs.
        while (h < m) {
            for (j in 0 until h) {
                stageCos[h + j] = cos(-Math.PI * j / h)
                stageSin[h + j] = sin(-Math.PI * j / h)
            }
            h = h shl 1
        }
        // These twiddles, exp(−2πik/size), combine the even-sample and odd-sample half spectra.
        // Index 0 is never read.
        splitCos = DoubleArray(m) { cos(-2.0 * Math.PI * it / size) }
        splitSin = DoubleArray(m) { sin(-2.0 * Math.PI * it / size) }
    }

    /** m-point complex FFT core, in place. */
    private fun transform() {
        val re = re
        val im = im
        val n = half
        var h = 1
        // The 4-point pass replaces the h = 1 and h = 2 radix-2 stages, so the loop below starts
        // at h = 4. With n = 2 only the h = 1 stage runs, and with n = 1 nothing runs.
        if (n >= 4) {
            // First pass: 4-point butterflies on each group of four.
            var a = 0
            while (a < n) {
                val r0 = re[a]; val i0 = im[a]
                val r1 = re[a + 1]; val i1 = im[a + 1]
                val r2 = re[a + 2]; val i2 = im[a + 2]
                val r3 = re[a + 3]; val i3 = im[a + 3]

                val sr01 = r0 + r1; val si01 = i0 + i1
                val dr01 = r0 - r1; val di01 = i0 - i1
                val sr23 = r2 + r3; val si23 = i2 + i3
                val dr23 = r2 - r3; val di23 = i2 - i3

                re[a] = sr01 + sr23; im[a] = si01 + si23
                re[a + 2] = sr01 - sr23; im[a + 2] = si01 - si23
                // This butterfly's odd term is rotated by −i, the exp(−πi/2) twiddle, by swapping
                // its parts and flipping a sign.
                re[a + 1] = dr01 + di23; im[a + 1] = di01 - dr23
                re[a + 3] = dr01 - di23; im[a + 3] = di01 + dr23
                a += 4
            }
            h = 4
        }
        val stageCos = stageCos
        val stageSin = stageSin
        while (h < n) {
            val length = h shl 1
            var start = 0
            while (start < n) {
                var t = h
                var a = start
                while (a < start + h) {
                    val b = a + h
                    val wr = stageCos[t]
                    val wi = stageSin[t]
                    val br = re[b]
                    val bi = im[b]
                    val tr = wr * br - wi * bi
                    val ti = wr * bi + wi * br
                    val ar = re[a]
                    val ai = im[a]
                    re[b] = ar - tr; im[b] = ai - ti
                    re[a] = ar + tr; im[a] = ai + ti
                    a++
                    t++
                }
                start += length
            }
            h = length
        }
    }

    override fun forward(input: FloatArray, real: FloatArray, imag: FloatArray) {
        val re = re
        val im = im
        val m = half
        val br = bitReversed
        for (k in 0 until m) {
            val j = br[k]
            re[j] = input[2 * k].toDouble()     // even sample → real
            im[j] = input[2 * k + 1].toDouble() // odd sample → imaginary
        }
        transform()

        // Slot 0 holds the sum of the even samples as its real part and the sum of the odd samples
        // as its imaginary part. Their sum is DC and their difference is Nyquist.
        real[0] = (re[0] + im[0]).toFloat(); imag[0] = 0f // DC
        real[m] = (re[0] - im[0]).toFloat(); imag[m] = 0f // Nyquist

        val scr = splitCos
        val sci = splitSin
        for (k in 1 until m) {
            val a = re[k]; val b = im[k]
            val c = re[m - k]; val d = im[m - k]
            // er and ei form E[k] = (Z[k] + conj Z[m−k]) / 2, the even samples' spectrum. odr and
            // odi form O[k] = (Z[k] − conj Z[m−k]) / 2i, the odd samples' spectrum. Bin k is E[k]
            // + exp(−2πik/size)·O[k].
            val er = 0.5 * (a + c)
            val ei = 0.5 * (b - d)
            val odr = 0.5 * (b + d)
            val odi = 0.5 * (c - a)
            val wr = scr[k]; val wi = sci[k]
            real[k] = (er + (wr * odr - wi * odi)).toFloat()
            imag[k] = (ei + (wr * odi + wi * odr)).toFloat()
        }
    }

    override fun inverse(real: FloatArray, imag: FloatArray, output: FloatArray) {
        val re = re
        val im = im
        val m = half
        val br = bitReversed
        val scr = splitCos
        val sci = splitSin
        val r0 = real[0].toDouble(); val rm = real[m].toDouble()
        // This undoes the DC and Nyquist step. The even sum (X0 + Xm)/2 becomes the real part, and
        // the odd sum (X0 − Xm)/2 becomes the imaginary part, negated because the packed input is
        // stored conjugated.
        re[0] = 0.5 * (r0 + rm); im[0] = -(0.5 * (r0 - rm))
        // E[k] and O[k] are rebuilt from bins k and m − k using the conjugate twiddle. Z[k] = E[k]
        // + i·O[k] is then stored conjugated.
        for (k in 1 until m) {
            val a = real[k].toDouble(); val b = imag[k].toDouble()
            val c = real[m - k].toDouble(); val d = imag[m - k].toDouble()
            val er = 0.5 * (a + c)
            val ei = 0.5 * (b - d)
            val dr = a - c
            val di = b + d
            val wr = scr[k]; val wi = sci[k]
            val odr = 0.5 * (dr * wr + di * wi)
            val odi = 0.5 * (di * wr - dr * wi)
            val j = br[k]
            re[j] = er - odi
            im[j] = -(ei + odr)
        }
        transform()
        // The input was conjugated, so conjugate back and scale by 1/m.
        val scale = 1.0 / m
        // Real parts go back to even samples and imaginary parts to odd ones, reversing forward's
        // packing.
        for (n in 0 until m) {
            output[2 * n] = (re[n] * scale).toFloat()
            output[2 * n + 1] = (-im[n] * scale).toFloat()
        }
    }
}
