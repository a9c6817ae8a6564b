package biz.evvifen.riffalong.core

import kotlin.math.cos
import kotlin.math.sqrt

/// Time↔frequency conversion for one HT-Demucs window.
///
///   - Reflect-pad `(hop / 2) * 3` on the left, and on the right enough to
///     fill `frames * hop` samples plus the same outer pad.
///   - Reflect-pad a further `fftSize / 2` on both ends (centered STFT).
///   - Periodic Hann window; the STFT output is scaled by `1 / sqrt(fftSize)`
///     and the lowest `fftSize / 2` bins are kept.
class HTDemucsSpectrogram(
    val hop: Int = 1_024,
    val fftSize: Int = 4_096,
    fft: RealFFT? = null,
) {
    private val fft: RealFFT = fft ?: makeRealFFT(fftSize)
    private val window: FloatArray = FloatArray(fftSize) { i ->
        (0.5 - 0.5 * cos(2.0 * Math.PI * i / fftSize)).toFloat()
    }

    /// Overlap-add envelope (`Σ_k window²[i - k·hop]`), cached for a single
    /// frame count: it depends only on the number of frames, never on source
    /// or channel.
    private var envelope: FloatArray = FloatArray(0)
    /**
     * Starts at -1 because `totalFrames` is never below 4, so the first call always builds the
     * envelope.
     */
    private var envelopeFrames: Int = -1

    /// Per-frame spectra for up to `FRAME_BLOCK` frames at a time, so the
    /// transposition into the `bins × frames` planes is done in blocks.
    private val blockRe = Array(FRAME_BLOCK) { FloatArray(fftSize / 2 + 1) }
    /**
     * Holds `bins + 1` entries so the Nyquist bin has a slot: the forward transform fills it and
     * the inverse zeroes it.
     */
    private val blockIm = Array(FRAME_BLOCK) { FloatArray(fftSize / 2 + 1) }

    /// Scratch buffer holding one windowed time-domain frame.
    private val frame = FloatArray(fftSize)

    /// Reused per-row scratch, reallocated only when the signal size changes.
    private var padded = FloatArray(0)
    /**
     * All scratch buffers belong to the instance, so calls on the same instance must not overlap.
     */
    private var ola = FloatArray(0)

    /// Reflect padding added in front of each window's signal.
    private val outerPad: Int get() = (hop / 2) * 3

    /// Forward STFT. `x` is planar `[rows × length]`. Output plane layout is
    /// `bins × frames` real, then imag.
    fun spec(x: FloatArray, rows: Int, length: Int): ComplexSpectrogram {
        // Ceiling division, matching `HTDemucsConfiguration.frames`.
        val frames = (length + hop - 1) / hop
        val out = ComplexSpectrogram(rows, fftSize / 2, frames)
        spec(x, rows, length, out.real, 0, out.imag, 0, out.bins * frames)
        return out
    }

    /// Forward STFT writing the planar-contiguous layout `[rows × 2·bins·frames]`
    /// straight into `into` — real plane at `0`, imaginary at `bins·frames`,
    /// within each row. A new array is allocated unless `into` has exactly
    /// that size.
    internal fun specInterleaved(
        x: FloatArray,
        rows: Int,
        length: Int,
        into: FloatArray? = null,
    ): FloatArray {
        val plane = (fftSize / 2) * ((length + hop - 1) / hop)
        val out =
            if (into != null && into.size == rows * 2 * plane) into else FloatArray(rows * 2 * plane)
        spec(x, rows, length, out, 0, out, plane, 2 * plane)
        return out
    }

    private fun spec(
        x: FloatArray,
        rows: Int,
        length: Int,
        real: FloatArray,
        realStart: Int,
        imag: FloatArray,
        imagStart: Int,
        rowStride: Int,
    ) {
        // `x` is planar: row `r` occupies `[r·length, (r+1)·length)`.
        require(x.size == rows * length)
        val outer = outerPad
        val frames = (length + hop - 1) / hop
        val bins = fftSize / 2
        val nFft = fftSize
        val centerPad = nFft / 2
        // For 343_980 samples this is 1_536 + 336·1_024 − 343_980 = 1_620, giving a 347_136-sample
        // padded signal.
        val rightExtra = outer + frames * hop - length
        // `reflect` mirrors only once, so each pad must be shorter than the signal. Otherwise
        // indices run negative or past the end.
        require(length > maxOf(outer, rightExtra)) { "signal too short for reflect padding" }
        val paddedLength = outer + length + rightExtra
        if (padded.size != paddedLength + 2 * centerPad) padded = FloatArray(paddedLength + 2 * centerPad)
        val frame = frame
        val window = window
        val blockRe = blockRe
        val blockIm = blockIm
        val scale = 1f / sqrt(nFft.toFloat())
        for (r in 0 until rows) {
            val base = r * length
            // Outer reflect padding: front `outer` samples reflected about the
            // start, `rightExtra` about the end.
            for (i in 0 until outer) {
                padded[centerPad + i] = x[base + reflect(i - outer, length)]
            }
            System.arraycopy(x, base, padded, centerPad + outer, length)
            for (i in 0 until rightExtra) {
                padded[centerPad + outer + length + i] = x[base + reflect(length + i, length)]
            }
            // Centering pad: reflect the outer-padded signal by `centerPad`
            // samples on both ends.
            for (i in 0 until centerPad) {
                // Mirrors about the first and last outer-padded samples without repeating them.
                // This needs `paddedLength > centerPad + 1`.
                padded[centerPad - 1 - i] = padded[centerPad + 1 + i]
                padded[centerPad + paddedLength + i] = padded[centerPad + paddedLength - 2 - i]
            }
            // Windowed, `1/sqrt(n_fft)`-scaled frames, FRAME_BLOCK at a time.
            // Frame `f` starts at `(f + 2) * hop` in the padded buffer.
            val realBase = realStart + r * rowStride
            val imagBase = imagStart + r * rowStride
            var f0 = 0
            while (f0 < frames) {
                val k = minOf(FRAME_BLOCK, frames - f0)
                repeat(k) { kk ->
                    val start = (f0 + kk + 2) * hop
                    for (i in 0 until nFft) frame[i] = padded[start + i] * window[i] * scale
                    fft.forward(frame, blockRe[kk], blockIm[kk])
                }
                // Transposes the block into `bins × frames` planes, so bin `b` of frame `f` lands
                // at `b·frames + f`. The Nyquist bin is not copied.
                for (b in 0 until bins) {
                    val realAt = realBase + b * frames + f0
                    val imagAt = imagBase + b * frames + f0
                    for (kk in 0 until k) {
                        real[realAt + kk] = blockRe[kk][b]
                        imag[imagAt + kk] = blockIm[kk][b]
                    }
                }
                f0 += k
            }
        }
    }

    /// Inverse STFT, trimmed to `length`. The Nyquist bin is forced to zero.
    /// Overlap-add accumulates over the extended padded range; we slice out
    /// the central region of `length` samples.
    fun ispec(z: ComplexSpectrogram, length: Int): FloatArray {
        val out = FloatArray(z.rows * length)
        ispec(z.real, 0, z.imag, 0, z.bins * z.frames, z.rows, z.bins, z.frames, length, out)
        return out
    }

    /// Inverse STFT reading the layout `[rows × 2·bins·frames]` (real plane at
    /// `0`, imaginary at `bins·frames` within each row).
    internal fun ispecInterleaved(
        data: FloatArray,
        rows: Int,
        bins: Int,
        frames: Int,
        length: Int,
        out: FloatArray,
    ) {
        val plane = bins * frames
        require(data.size == rows * 2 * plane) { "unexpected spectrogram size" }
        ispec(data, 0, data, plane, 2 * plane, rows, bins, frames, length, out)
    }

    private fun ispec(
        real: FloatArray,
        realStart: Int,
        imag: FloatArray,
        imagStart: Int,
        rowStride: Int,
        rows: Int,
        bins: Int,
        frames: Int,
        length: Int,
        out: FloatArray,
    ) {
        require(bins == fftSize / 2)
        require(out.size >= rows * length)
        val nFft = fftSize
        val outer = outerPad
        // With the defaults this is 1_536 + 2_048 = 3_584 samples.
        val offset = outer + nFft / 2  // trim left edge of the padded window.
        // Two extra frames on each end of the overlap-add grid.
        val totalFrames = frames + 4
        // For 336 frames: 4_096 + 1_024 · 339 = 351_232, the same size as the forward padded
        // buffer.
        val olaLength = nFft + hop * (totalFrames - 1)
        // Overlap-add envelope, cached across chunks; depends only on `totalFrames`.
        val envelope = envelope(totalFrames, olaLength)
        if (ola.size != olaLength) ola = FloatArray(olaLength)
        val ola = ola
        val blockRe = blockRe
        val blockIm = blockIm
        val frame = frame
        val window = window
        // Undo the forward `1/sqrt(n_fft)` scaling.
        val scale = sqrt(nFft.toFloat())
        for (r in 0 until rows) {
            // `ola` is reused across rows, so it must be cleared before each one.
            ola.fill(0f)
            val realBase = realStart + r * rowStride
            val imagBase = imagStart + r * rowStride
            var f0 = 0
            while (f0 < frames) {
                val k = minOf(FRAME_BLOCK, frames - f0)
                // Gather the k frames out of the strided planes.
                for (b in 0 until bins) {
                    val realAt = realBase + b * frames + f0
                    val imagAt = imagBase + b * frames + f0
                    for (kk in 0 until k) {
                        blockRe[kk][b] = real[realAt + kk]
                        blockIm[kk][b] = imag[imagAt + kk]
                    }
                }
                for (kk in 0 until k) {
                    val re = blockRe[kk]
                    val im = blockIm[kk]
                    // These slots are never filled from the planes, so they must be set before the
                    // inverse.
                    re[bins] = 0f
                    im[bins] = 0f
                    fft.inverse(re, im, frame)
                    // Frame `f` overlap-adds at `(f + 2) * hop`.
                    val start = (f0 + kk + 2) * hop
                    // The synthesis window is applied again here; dividing by the `window²`
                    // envelope below cancels both windows.
                    for (i in 0 until nFft) ola[start + i] += frame[i] * window[i] * scale
                }
                f0 += k
            }
            // Divide by the envelope (zero where it vanishes) straight into this
            // row of `out`, trimming the padded window.
            val outBase = r * length
            for (j in 0 until length) {
                val k = j + offset
                // With the defaults the last read is 3_584 + 343_979 = 347_563, which is inside
                // 351_232.
                val e = if (k < olaLength) envelope[k] else 0f
                // Where the window overlap is near zero, dividing would blow up, so those samples
                // are written as 0.
                out[outBase + j] = if (e > 1e-11f) ola[k] / e else 0f
            }
        }
    }

    /// Builds (or reuses) the overlap-add envelope for `totalFrames` frames over
    /// an `olaLength`-sample synthesized window. Depends only on the frame
    /// count, so it is cached across rows and chunks with the same geometry.
    private fun envelope(totalFrames: Int, olaLength: Int): FloatArray {
        // Keyed on `totalFrames` alone. This is sound because `olaLength` follows from it and the
        // fixed `hop` and `fftSize`.
        if (envelopeFrames == totalFrames) return envelope
        val envelope = FloatArray(olaLength)
        for (k in 0 until totalFrames) {
            val start = k * hop
            for (i in 0 until fftSize) {
                envelope[start + i] += windowSquared[i]
            }
        }
        this.envelope = envelope
        envelopeFrames = totalFrames
        return envelope
    }

    /**
     * Initializers run in declaration order; this must stay below `window`, which it reads.
     */
    private val windowSquared = FloatArray(fftSize) { window[it] * window[it] }

    companion object {
        /// Frames transformed per block.
        const val FRAME_BLOCK = 16

        /// Reflect indexing: mirrors about the first and last samples without
        /// repeating them.
        fun reflect(i: Int, length: Int): Int =
            when {
                // For example, -1 maps to 1 and `length` maps to `length − 2`. This is valid only
                // for `-length < i < 2·length − 1`.
                i < 0 -> -i
                i >= length -> 2 * (length - 1) - i
                else -> i
            }
    }
}
