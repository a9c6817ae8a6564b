package biz.evvifen.riffalong.core

/**
 * A complex spectrogram stored as separate real and imaginary planes of
 * `rows × bins × frames` floats each.
 */
class ComplexSpectrogram(
    val rows: Int,
    val bins: Int,
    val frames: Int,
) {
    var real: FloatArray = FloatArray(rows * bins * frames)
    var imag: FloatArray = FloatArray(rows * bins * frames)

    /** Builds a spectrogram from the interleaved channel layout `[r0 real][r0 imag][r1 real]…`. */
    constructor(interleaved: FloatArray, rows: Int, bins: Int, frames: Int) : this(rows, bins, frames) {
        val plane = bins * frames
        // The input must hold exactly two planes per row. With rows=2, bins=3 and frames=4, a
        // plane is 12 floats and the input is 48.
        require(interleaved.size == rows * 2 * plane) { "unexpected spectrogram size" }
        for (r in 0 until rows) {
            // Row r's real plane starts at 2r·plane and its imaginary plane at (2r+1)·plane. In
            // that example, row 1's imaginary plane starts at 36.
            System.arraycopy(interleaved, 2 * r * plane, real, r * plane, plane)
            System.arraycopy(interleaved, (2 * r + 1) * plane, imag, r * plane, plane)
        }
    }

    /** The interleaved channel layout `[r0 real][r0 imag][r1 real]…`. */
    fun interleavedChannels(): FloatArray {
        val plane = bins * frames
        val out = FloatArray(rows * 2 * plane)
        for (r in 0 until rows) {
            System.arraycopy(real, r * plane, out, 2 * r * plane, plane)
            System.arraycopy(imag, r * plane, out, (2 * r + 1) * plane, plane)
        }
        return out
    }
}
