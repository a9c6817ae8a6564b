/*
 * Computes the FFT of real samples by running a full complex radix-2 transform in double precision
 * on a power-of-two size. The constructor precomputes the bit-reversal permutation and the twiddle
 * tables. Both forward and inverse load the shared re and im scratch arrays, call transform, and
 * copy the result out. Because that scratch state belongs to the instance, concurrent calls on one
 * instance would overwrite each other's data.
 */
package biz.evvifen.riffalong.core

class PortableRealFFT(override val size: Int) : RealFFT {
    private val bitReversed: IntArray
    private val cosTable: DoubleArray
    private val sinTable: DoubleArray
    private val re = DoubleArray(size)
    private val im = DoubleArray(size)

    init {
        // A power of two has a single set bit, so size and (size - 1) is zero; for example, 8 and
        // 7 is 0.
        require(size > 1 && size and (size - 1) == 0) { "FFT size must be a power of two" }
        val bits = Integer.numberOfTrailingZeros(size)
        // Reverses the low log2(size) bits of each index; with size 8, index 1 (001) maps to 4
        // (100).
        bitReversed = IntArray(size) { index ->
            var value = index
            var reversed = 0
            repeat(bits) {
                reversed = (reversed shl 1) or (value and 1)
                value = value ushr 1
            }
            reversed
        }
        // Holds e^(-2πik/N) for k < N/2; a stage of length L reads every (N/L)-th entry.
        cosTable = DoubleArray(size / 2) { kotlin.math.cos(-2.0 * kotlin.math.PI * it / size) }
        sinTable = DoubleArray(size / 2) { kotlin.math.sin(-2.0 * kotlin.math.PI * it / size) }
    }

    private fun transform() {
        val n = size
        for (i in 0 until n) {
            val j = bitReversed[i]
            // Swapping only when i < j exchanges each pair once instead of twice.
            if (i < j) {
                var tmp = re[i]; re[i] = re[j]; re[j] = tmp
                tmp = im[i]; im[i] = im[j]; im[j] = tmp
            }
        }
        var length = 2
        while (length <= n) {
            val half = length / 2
            val step = n / length
            var start = 0
            while (start < n) {
                for (k in 0 until half) {
                    val wr = cosTable[k * step]
                    val wi = sinTable[k * step]
                    val a = start + k
                    val b = a + half
                    // Butterfly step: multiplies the odd element by the twiddle factor, then forms
                    // the sum and the difference in place.
                    val tr = wr * re[b] - wi * im[b]
                    val ti = wr * im[b] + wi * re[b]
                    re[b] = re[a] - tr
                    im[b] = im[a] - ti
                    re[a] += tr
                    im[a] += ti
                }
                start += length
            }
            length = length shl 1
        }
    }

    override fun forward(input: FloatArray, real: FloatArray, imag: FloatArray) {
        for (i in 0 until size) {
            re[i] = input[i].toDouble()
            im[i] = 0.0
        }
        transform()
        // Writes size/2 + 1 bins, so real and imag must hold at least that many entries.
        for (i in 0..size / 2) {
            real[i] = re[i].toFloat()
            imag[i] = im[i].toFloat()
        }
    }

    override fun inverse(real: FloatArray, imag: FloatArray, output: FloatArray) {
        val half = size / 2
        for (i in 0..half) {
            re[i] = real[i].toDouble()
            // Computes the inverse as conjugate, forward transform, and scale by 1/N; the output
            // is real, so no final conjugate is needed.
            im[i] = (-imag[i]).toDouble()
        }
        // imag[0] and imag[N/2] are not guaranteed; DC and Nyquist are real values.
        im[0] = 0.0
        im[half] = 0.0
        // Rebuilds the upper bins by Hermitian symmetry, X[N-k] = conj(X[k]), from the
        // already-conjugated lower half.
        for (i in half + 1 until size) {
            re[i] = re[size - i]
            im[i] = -im[size - i]
        }
        transform()
        val scale = 1.0 / size
        for (i in 0 until size) output[i] = (re[i] * scale).toFloat()
    }
}
