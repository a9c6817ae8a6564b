package biz.evvifen.riffalong.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Constant-Q transform for chord analysis: 36 geometrically spaced bins per
 * octave at a 22050 Hz sample rate and a hop of 512 samples.
 */
object ChordCQT {
    const val sampleRate = 22050.0
    const val hop = 512
    const val binsPerOctave = 36
    const val bins = 252                // 7 octaves, 3 bins per semitone
    const val computedBins = 288        // 8 octaves
    /**
     * Output bins 18..269 use 270 of the 288 computed bins.
     */
    const val skippedBins = 18          // lowest bins left out of the output

    /** Frames per second: sampleRate / hop. */
    val fps: Double
        get() = sampleRate / hop

    /** F#0 in Hz; bin 0 sits here, shifted by 2^(tuning / 36). */
    internal val fSharp0 = 440 * 2.0.pow(-4.25)
    /** Bandwidth of the Hann window; half of it widens the highest filter's cutoff. */
    const val hannBandwidth = 1.50018310546875

    class Response(val values: FloatArray, val frames: Int)

    /** Frame-major CQT magnitudes ([frames] × [bins]) and the tuning they were computed with. */
    data class Result(val values: FloatArray, val frames: Int, val tuning: Double) {
        /**
         * A data class compares arrays by reference, so equality and hash are made content-based
         * here.
         */
        override fun equals(other: Any?): Boolean =
            other is Result && frames == other.frames && tuning == other.tuning && values.contentEquals(other.values)

        override fun hashCode(): Int = (values.contentHashCode() * 31 + frames) * 31 + tuning.hashCode()

        override fun toString(): String = "Result(values=[${values.size} floats], frames=$frames, tuning=$tuning)"
    }

    /**
     * CQT of 22050 Hz PCM. Without a given [tuning] it is estimated from [y].
     */
    fun transform(y: FloatArray, tuning: Double? = null): Result {
        val tuningUsed = tuning ?: estimateTuning(y)
        val fmin = fSharp0 * 2.0.pow(tuningUsed / binsPerOctave)
        val freqs = DoubleArray(computedBins) {
            fmin * 2.0.pow(it / binsPerOctave.toDouble())
        }
        // Bins whose filter fits in fewer than 1024 samples go through the
        // pseudo-CQT; the rest through the full CQT.
        val quality = 1.0 / relativeBandwidth(freqs)[0]
        val filterLens = freqs.map { quality * sampleRate / it }
        // A filter goes to the pseudo-CQT when its length, rounded up to a power of two, is under
        // 1024 samples, so at most 512. With alpha ≈ 0.01925 the quality is about 51.9, so this
        // holds from roughly 2237 Hz up.
        val nPseudo = filterLens.count { 2.0.pow(ceil(swiftLog2(it))) < 1024.0 }
        val fullFreqs = freqs.copyOfRange(0, computedBins - nPseudo)
        val pseudo = if (nPseudo > 0) {
            pseudoCQT(y, freqs.copyOfRange(computedBins - nPseudo, computedBins))
        } else null
        val full = fullCQT(y, fullFreqs)

        // Full-CQT rows first, pseudo-CQT rows after; keep bins from
        // skippedBins on, truncated to the shorter response.
        val frames = min(pseudo?.frames ?: Int.MAX_VALUE, full.frames)
        val out = FloatArray(frames * bins)
        for (t in 0 until frames) {
            for (b in 0 until bins) {
                val k = skippedBins + b
                // When nPseudo is 0, fullFreqs holds all 288 bins and k reaches at most 18 + 251 =
                // 269, so the pseudo branch is never taken.
                out[t * bins + b] = if (k < fullFreqs.size) {
                    // Responses are bin-major (bin · frames + t) and the output is frame-major, so
                    // this loop also transposes.
                    full.values[k * full.frames + t]
                } else {
                    pseudo!!.values[(k - fullFreqs.size) * pseudo.frames + t]
                }
            }
        }
        return Result(out, frames, tuningUsed)
    }

    // ─── filters ────────────────────────────────────────────────────────────

    /** Sparse FFT-domain filter bank: one row per frequency. */
    class Basis(val rows: List<SparseRow>, val nFFT: Int) {
        /**
         * Lets a Basis be destructured as (rows, nFFT).
         */
        operator fun component1() = rows
        operator fun component2() = nFFT
    }
    class SparseRow(val index: IntArray, val re: FloatArray, val im: FloatArray)

    /** Relative bandwidth of each filter, from the local bins-per-octave spacing. */
    internal fun relativeBandwidth(freqs: DoubleArray): DoubleArray {
        val n = freqs.size
        val logf = DoubleArray(n) { swiftLog2(freqs[it]) }
        val bpo = DoubleArray(n)
        /**
         * End bins use one-sided differences and inner bins use centred ones. This needs at least
         * two frequencies, so filterFFT treats a single filter apart.
         */
        bpo[0] = 1.0 / (logf[1] - logf[0])
        bpo[n - 1] = 1.0 / (logf[n - 1] - logf[n - 2])
        for (i in 1 until n - 1) bpo[i] = 2.0 / (logf[i + 1] - logf[i - 1])
        /**
         * On an even 36-per-octave grid bpo is 36 everywhere, giving alpha = (2^(1/18) −
         * 1)/(2^(1/18) + 1) ≈ 0.01925.
         */
        return DoubleArray(n) { i -> (2.0.pow(2.0 / bpo[i]) - 1) / (2.0.pow(2.0 / bpo[i]) + 1) }
    }

    /**
     * FFT-domain basis of Hann-windowed, L1-normalised complex filters, one
     * per frequency, padded to a power-of-two length (at least [minFFT]).
     */
    internal fun filterFFT(freqs: DoubleArray, sampleRate: Double, minFFT: Int? = null): Basis {
        val alpha = if (freqs.size > 1) {
            relativeBandwidth(freqs)
        } else {
            // A single filter is given the bandwidth of one 36-per-octave step.
            doubleArrayOf((2.0.pow(2.0 / binsPerOctave) - 1) / (2.0.pow(2.0 / binsPerOctave) + 1))
        }
        val lengths = DoubleArray(freqs.size) { 1 / alpha[it] * sampleRate / freqs[it] }
        val longest = lengths.max()
        var nFFT = 2.0.pow(ceil(swiftLog2(longest))).toInt()
        if (minFFT != null && nFFT < minFFT) nFFT = minFFT
        // maxLen ignores minFFT. When minFFT enlarges nFFT, the filter is centred in the first
        // maxLen samples, not in the whole frame.
        val maxLen = 2.0.pow(ceil(swiftLog2(lengths.max()))).toInt()
        val fft = makeRealFFT(nFFT)

        val rows = ArrayList<SparseRow>(freqs.size)
        val sigRe = FloatArray(nFFT)
        val sigIm = FloatArray(nFFT)
        val reRe = FloatArray(nFFT / 2 + 1)
        val reIm = FloatArray(nFFT / 2 + 1)
        val imRe = FloatArray(nFFT / 2 + 1)
        val imIm = FloatArray(nFFT / 2 + 1)
        for (row in freqs.indices) {
            val f = freqs[row]
            val len = lengths[row]
            // Periodic Hann-windowed complex exponential.
            val a = floor(-len / 2)
            val b = floor(len / 2)
            val n = (b - a).toInt()
            val re = DoubleArray(n)
            val im = DoubleArray(n)
            var l1 = 0.0
            for (j in 0 until n) {
                val phase = (a + j) * 2 * PI * f / sampleRate
                val w = 0.5 - 0.5 * cos(2 * PI * j / n)
                re[j] = w * cos(phase)
                im[j] = w * sin(phase)
                l1 += sqrt(re[j] * re[j] + im[j] * im[j])
            }
            // After this scaling each filter's L1 norm is len / nFFT.
            val norm = len / nFFT / l1
            // Centre the filter in the padded frame.
            val lpad = (maxLen - n) / 2
            sigRe.fill(0f); sigIm.fill(0f)
            for (j in 0 until n) {
                sigRe[lpad + j] = (norm * re[j]).toFloat()
                sigIm[lpad + j] = (norm * im[j]).toFloat()
            }
            fft.forward(sigRe, reRe, reIm)   // Re(fft(re)), Im(fft(re))
            fft.forward(sigIm, imRe, imIm)   // Re(fft(im)), Im(fft(im))
            // C = fft(real) + i·fft(imag)
            val xr = FloatArray(nFFT / 2 + 1)
            val xi = FloatArray(nFFT / 2 + 1)
            for (k in xr.indices) {
                // fft(re + i·im) = fft(re) + i·fft(im); expanding that product gives these real
                // and imaginary parts for bins 0..nFFT/2.
                xr[k] = reRe[k] - imIm[k]
                xi[k] = reIm[k] + imRe[k]
            }
            rows.add(sparsify(xr, xi))
        }
        return Basis(rows, nFFT)
    }

    /**
     * Keeps the entries whose magnitude reaches the value at which the
     * ascending cumulative share of the total magnitude reaches [quantile].
     */
    internal fun sparsify(re: FloatArray, im: FloatArray, quantile: Double = 0.01): SparseRow {
        val mags = DoubleArray(re.size) {
            val a = re[it].toDouble()
            val b = im[it].toDouble()
            sqrt(a * a + b * b)
        }
        val norm = mags.sum()
        var cum = 0.0
        val sorted = mags.sortedArray()
        // An empty row keeps a threshold of 0 and yields no entries.
        var threshold = sorted.firstOrNull() ?: 0.0
        for (m in sorted) {
            cum += m / norm
            // This is written as a negation so that a NaN sum from an all-zero row stops at the
            // first entry. The threshold is then 0 and every entry is kept.
            if (!(cum < quantile)) { threshold = m; break }
        }
        val index = IntList()
        for (k in mags.indices) if (mags[k] >= threshold) index.add(k)
        val idx = index.toIntArray()
        return SparseRow(idx, FloatArray(idx.size) { re[idx[it]] }, FloatArray(idx.size) { im[idx[it]] })
    }

    // ─── full CQT ───────────────────────────────────────────────────────────

    /**
     * CQT magnitudes octave by octave, top octave first, halving the signal
     * rate and hop between octaves while the hop stays even.
     */
    internal fun fullCQT(y: FloatArray, freqs: DoubleArray): Response {
        val nOctaves = ceil(freqs.size.toDouble() / binsPerOctave).toInt()
        val alpha = relativeBandwidth(freqs)
        // Upper edge of each filter: freqs · (1 + hannBandwidth/2 · alpha)
        val filterFreqs = DoubleArray(freqs.size) { freqs[it] * (1 + hannBandwidth / 2 * alpha[it]) }
        val maxFreq = filterFreqs.max()

        var trailingZeros = 0
        var h = hop
        while (h % 2 == 0) { trailingZeros++; h /= 2 }
        // Early halvings are capped by the Nyquist headroom above the highest filter edge. They
        // are also capped by the factors of two the hop has left after the nOctaves − 1 per-octave
        // halvings. Hop 512 has 9, so 7 octaves leave at most 3.
        val earlyDownsample = min(
            max(0, (ceil(swiftLog2(sampleRate / 2 / maxFreq)) - 1).toInt() - 1),
            max(0, trailingZeros - nOctaves + 1),
        )

        val sqrt2 = sqrt(2.0f)
        var signal = y
        var rate = sampleRate
        var octaveHop = hop
        repeat(earlyDownsample) {
            signal = scaled(Decimator.half(signal), sqrt2)
            rate /= 2; octaveHop /= 2
        }
        val baseRate = rate

        val responses = ArrayList<OctaveResponse>(nOctaves)
        for (i in 0 until nOctaves) {
            // Octaves are taken from the top, so i = 0 covers the highest 36 bins. The last octave
            // may be shorter, with lo clamped at 0.
            val hi = freqs.size - binsPerOctave * i
            val lo = max(0, hi - binsPerOctave)
            val basis = filterFFT(freqs.copyOfRange(lo, hi), rate)

            val nFFT = basis.nFFT
            // Octave i runs at baseRate / 2^i while the hop still allows halving, so gain goes 1,
            // √2, 2, …
            val gain = sqrt(baseRate / rate).toFloat()
            // Matches the frame count stft produces for this signal and hop.
            val frames = 1 + signal.size / octaveHop
            val octave = Array(hi - lo) { FloatArray(frames) }
            octaveHop.let { hop ->
                // Unwindowed STFT; each sparse filter row is applied to the
                // frame spectrum as a complex dot product.
                stft(signal, nFFT, hop, window = null) { t, reBuf, imBuf ->
                    for (r in 0 until hi - lo) {
                        val row = basis.rows[r]
                        var a = 0f; var b = 0f
                        for (k in row.index.indices) {
                            val fr = row.index[k]
                            a += row.re[k] * reBuf[fr] - row.im[k] * imBuf[fr]
                            b += row.re[k] * imBuf[fr] + row.im[k] * reBuf[fr]
                        }
                        octave[r][t] = gain * sqrt((a * a + b * b).toDouble()).toFloat()
                    }
                }
            }
            responses.add(OctaveResponse(lo, hi, octave.let { rows ->
                FloatArray(rows.size * frames) { rows[it / frames][it % frames] }
            }, frames))

            // Once the hop turns odd, later octaves stay at this rate and hop.
            if (octaveHop % 2 == 0) {
                octaveHop /= 2; rate /= 2
                signal = scaled(Decimator.half(signal), sqrt2)
            }
        }

        // All octaves are cut to the shortest frame count.
        val frames = responses.minOf { it.frames }
        val full = FloatArray((freqs.size) * frames)
        for (resp in responses) {
            for (bin in resp.lo until resp.hi) {
                // Normalise by the square root of the filter length at the base rate.
                val norm = (1 / sqrt(1 / alpha[bin] * baseRate / freqs[bin])).toFloat()
                for (t in 0 until frames) {
                    full[bin * frames + t] = resp.values[(bin - resp.lo) * resp.frames + t] * norm
                }
            }
        }
        return Response(full, frames)
    }

    private class OctaveResponse(val lo: Int, val hi: Int, val values: FloatArray, val frames: Int)

    // ─── pseudo CQT ─────────────────────────────────────────────────────────

    /**
     * Magnitude-only approximation for the top bins: the filter magnitudes
     * applied to the magnitude of a Hann-windowed STFT.
     */
    internal fun pseudoCQT(y: FloatArray, freqs: DoubleArray): Response {
        /**
         * With hop 512 this asks for at least 2^(1 + 9) = 1024 points.
         */
        val basis = filterFFT(freqs, sampleRate, minFFT = 2.0.pow(1 + ceil(swiftLog2(hop.toDouble()))).toInt())
        val rows = basis.rows
        val nFFT = basis.nFFT

        val mags = rows.map { row ->
            FloatArray(row.re.size) { i -> sqrt(row.re[i] * row.re[i] + row.im[i] * row.im[i]) }
        }

        val frames = 1 + y.size / hop
        val gain = 1f / sqrt(nFFT.toFloat())
        val response = FloatArray(rows.size * frames)
        val magnitude = FloatArray(nFFT / 2 + 1)
        stft(y, nFFT, hop, periodicHann(nFFT)) { t, re, im ->
            for (k in magnitude.indices) magnitude[k] = sqrt(re[k] * re[k] + im[k] * im[k])
            for (r in rows.indices) {
                // Dot product over the sparse support only.
                val idx = rows[r].index; val w = mags[r]
                var s = 0f
                for (k in idx.indices) s += w[k] * magnitude[idx[k]]
                response[r * frames + t] = s * gain
            }
        }
        return Response(response, frames)
    }

    // ─── tuning ─────────────────────────────────────────────────────────────

    /**
     * Tuning offset in fractions of a bin: parabolic peak picking on a
     * Hann-windowed STFT between 150 Hz and 4 kHz, peaks below 10% of the
     * frame maximum ignored, then the peaks at or above the median magnitude
     * go to [pitchTuning].
     */
    fun estimateTuning(y: FloatArray): Double {
        // At 2048 points a bin spans about 10.77 Hz, so lo = 14 and hi = 372. The hop is 512.
        val nFFT = 2048; val bins = nFFT / 2 + 1
        val binHz = sampleRate / nFFT
        val lo = ceil(150.0 / binHz).toInt(); val hi = ceil(4000.0 / binHz).toInt()
        val pitches = DoubleList(4096); val mags = DoubleList(4096)
        val s = DoubleArray(bins)
        stft(y, nFFT, nFFT / 4, periodicHann(nFFT)) { _, re, im ->
            var peak = 0.0
            for (k in 0 until bins) { s[k] = sqrt(re[k] * re[k] + im[k] * im[k]).toDouble(); if (k == 0 || s[k] > peak) peak = s[k] }
            val amin = 0.1 * peak
            // Starting at 1 and stopping before bins − 1 keeps k − 1 and k + 1 in range.
            for (k in max(lo, 1) until min(hi, bins - 1)) {
                val sm = if (s[k] > amin) s[k] else 0.0
                val sl = if (s[k - 1] > amin) s[k - 1] else 0.0
                val sr = if (s[k + 1] > amin) s[k + 1] else 0.0
                // The left neighbour must be strictly lower and the right one only not higher, so
                // a flat two-bin top counts once.
                if (sm > sl && sm >= sr) {
                    val a = s[k + 1] + s[k - 1] - 2 * s[k]; val d = (s[k + 1] - s[k - 1]) / 2
                    // When |d| ≥ |a|, including a = 0, no shift is applied, which also avoids
                    // dividing by zero.
                    val shift = if (abs(d) >= abs(a)) 0.0 else -d / a
                    pitches.add((k + shift) * binHz); mags.add(s[k] + 0.5 * d * shift)
                }
            }
        }
        val posIdx = (0 until pitches.size).filter { pitches[it] > 0 }
        // If no peak is found, the tuning is 0.
        if (posIdx.isEmpty()) return 0.0
        val posMags = DoubleArray(posIdx.size) { mags[posIdx[it]] }.apply { sort() }
        val m = posMags.size
        val thresh = if (m % 2 == 1) posMags[m / 2] else (posMags[m / 2 - 1] + posMags[m / 2]) / 2
        // Select by the median over positive pitches, indexing by original position.
        val keptIdx = posIdx.filter { mags[it] >= thresh }
        return pitchTuning(DoubleArray(keptIdx.size) { pitches[keptIdx[it]] })
    }

    /** Most common deviation from the 36-per-octave grid above A0, in steps of 0.01 bin. */
    internal fun pitchTuning(frequencies: DoubleArray): Double {
        val edges = DoubleArray(101) { -0.5 + it * 0.01 }
        val counts = IntArray(100)
        for (f in frequencies) {
            if (!(f > 0.0)) continue
            // This is the position in 36-per-octave steps above 27.5 Hz, reduced to a fraction.
            // Kotlin's % keeps the sign, hence the correction. For example, 440 Hz gives 36 · 4 =
            // 144, so r = 0.
            var r = binsPerOctave * swiftLog2(f / 27.5) % 1.0
            if (r < 0) r += 1.0
            if (r >= 0.5) r -= 1.0
            // Histogram bin of r, corrected against the edges.
            val i = ((r + 0.5) * 100).toInt().coerceAtMost(99)
            val bin = when {
                r < edges[i] -> i - 1
                i < 99 && r >= edges[i + 1] -> i + 1
                else -> i
            }
            // At i = 0 the correction can give −1, which is folded into the first bin.
            counts[bin.coerceAtLeast(0)]++
        }
        // Ties go to the lowest bin. With no frequencies every count is 0 and −0.5 is returned.
        val best = (1 until counts.size).fold(0) { acc, i -> if (counts[i] > counts[acc]) i else acc }
        // Returns the lower edge of the winning bin, not its centre.
        return edges[best]
    }

    // ─── shared primitives ──────────────────────────────────────────────────

    /**
     * Centred, zero-padded STFT with 1 + y.size / hop frames; [body] gets the
     * frame index and the real and imaginary half spectrum.
     */
    internal inline fun stft(
        y: FloatArray,
        nFFT: Int,
        hop: Int,
        window: FloatArray?,
        body: (Int, FloatArray, FloatArray) -> Unit,
    ) {
        val half = nFFT / 2
        val frames = 1 + y.size / hop
        val fft = makeRealFFT(nFFT)
        val frame = FloatArray(nFFT)
        val re = FloatArray(half + 1)
        val im = FloatArray(half + 1)
        for (t in 0 until frames) {
            // Frame t is centred on sample t · hop, so the first and last frames reach past the
            // signal and are zero-padded.
            val start = t * hop - half
            val lo = max(0, -start)
            val hi = min(nFFT, y.size - start)
            // The frame buffer is reused, so only the padded ends need clearing; the rest is
            // overwritten below.
            if (lo > 0) frame.fill(0f, 0, min(lo, nFFT))
            if (hi < nFFT) frame.fill(0f, max(hi, 0), nFFT)
            if (window != null) {
                for (i in lo until hi) frame[i] = y[start + i] * window[i]
            } else {
                for (i in lo until hi) frame[i] = y[start + i]
            }
            fft.forward(frame, re, im)
            body(t, re, im)
        }
    }

    /**
     * Dividing by n rather than n − 1 makes the window periodic.
     */
    internal fun periodicHann(n: Int): FloatArray =
        FloatArray(n) { (0.5 - 0.5 * cos(2 * PI * it / n)).toFloat() }

    /** Multiplies [x] by [by] in place. */
    private fun scaled(x: FloatArray, by: Float): FloatArray {
        for (i in x.indices) x[i] *= by
        return x
    }
}
