package biz.evvifen.riffalong.core

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.ln1p
import kotlin.math.sqrt
import kotlin.ranges.IntRange

/**
 * Beat This! beat/downbeat tracking. The feature extractor builds the model's
 * log-mel spectrogram: 22.05 kHz mono, n_fft 1024 (center-reflected), hop 441
 * (fps 50), 128 log-spaced mel bands 30 Hz–11 kHz, log1p(1000·mag).
 */
object BeatThis {
    const val sampleRate = 22050.0
    const val fps = 50.0
    const val bands = 128

    // Chunked inference: a 1500-frame window whose first and last 6 frames
    // are dropped, so 1488 fresh frames are kept per chunk.
    const val chunk        = 1500
    const val border       = 6
    const val hop          = 441
    // Hann window, 513 bins
    const val fftSize = 1024

    fun track(mono: FloatArray, model: BeatActivationModel): Result {
        val spect = logMel(mono)
        val (beat, downbeat) = logits(spect, spect.size / bands, model)
        return result(beat, downbeat)
    }

    /** Log-mel extraction at fps 50, at 22.05 kHz; [frames × bands] row-major. */
    fun logMel(y: FloatArray): FloatArray {
        // reflect-pad n_fft/2 each side
        val half = fftSize / 2
        if (y.size <= half) return FloatArray(0) // a track shorter than half a window can't reflect-pad
        val padded = FloatArray(y.size + fftSize)
        for (i in 0 until half) padded[i] = y[half - i]
        System.arraycopy(y, 0, padded, half, y.size)
        // Mirrors around the last sample without repeating it. This reaches y[y.size−1−half],
        // hence the length check.
        for (i in 0 until half) padded[half + y.size + i] = y[y.size - 2 - i]
        // Example: one second (22050 samples) pads to 23074, giving 1 + 22050/441 = 51 frames.
        val frames = 1 + (padded.size - fftSize) / hop
        val win = FloatArray(fftSize) { (0.5 - 0.5 * cos(2 * PI * it / fftSize)).toFloat() }
        val fb = melFilterbank
        val F = half + 1
        val fft = makeRealFFT(fftSize)
        val frm = FloatArray(fftSize)
        val re = FloatArray(F); val im = FloatArray(F); val mag = FloatArray(F)
        val log = FloatArray(frames * bands)
        // Scales magnitudes by 1/32 for n_fft 1024.
        val scale = 1f / sqrt(fftSize.toFloat())
        for (f in 0 until frames) {
            val s = f * hop
            for (i in 0 until fftSize) frm[i] = padded[s + i] * win[i]
            fft.forward(frm, re, im)
            for (k in 0 until F) mag[k] = sqrt(re[k] * re[k] + im[k] * im[k]) * scale
            for (b in 0 until bands) {
                val fb0 = fb[b]
                var e = 0f
                for (i in fb0.weights.indices) e += mag[fb0.start + i] * fb0.weights[i]
                log[f * bands + b] = ln1p(1000f * e)
            }
        }
        return log
    }

    /** Triangular mel filter: the weights from FFT bin [start] to its last nonzero bin. */
    class MelBand(val start: Int, val weights: FloatArray) { val range: IntRange get() = start until start + weights.size }
    internal val melFilterbank: List<MelBand> by lazy {
        val F = fftSize / 2 + 1
        val fmin = 30.0; val fmax = 11000.0
        // Mel scale that is linear below 1 kHz at 200/3 Hz per mel, so 1000 Hz is 15 mel, and
        // logarithmic above.
        fun hz2mel(f: Double) = if (f >= 1000) 15 + ln(f / 1000) / (ln(6.4) / 27) else f / (200 / 3.0)
        fun mel2hz(m: Double) = if (m >= 15) 1000 * exp((ln(6.4) / 27) * (m - 15)) else m * (200 / 3.0)
        val melLow = hz2mel(fmin); val melHigh = hz2mel(fmax)
        // There are bands+2 edges evenly spaced in mel. Band m rises from edge m to m+1 and falls
        // to m+2.
        val f = DoubleArray(bands + 2) { mel2hz(melLow + (melHigh - melLow) * it / (bands + 1.0)) }
        val fftFreqs = DoubleArray(F) { sampleRate / 2 * it / (F - 1) }
        List(bands) { m ->
            val w = DoubleArray(F) { i ->
                val fr = fftFreqs[i]
                swiftMax(0.0, swiftMin((fr - f[m]) / (f[m + 1] - f[m]), (f[m + 2] - fr) / (f[m + 2] - f[m + 1])))
            }
            var lo = w.indexOfFirst { it > 0.0 }
            var hi = w.indexOfLast { it > 0.0 }
            // A band with no positive weight becomes one zero weight at bin 0, so it adds nothing.
            if (lo < 0) lo = 0
            if (hi < 0) hi = 0
            MelBand(lo, FloatArray(hi - lo + 1) { w[lo + it].toFloat() })
        }
    }

    /** Chunk start frame offsets (the model's outputs are only kept for the
     *  centre 1488 frames of each 1500-frame chunk). */
    internal fun chunkStarts(frames: Int): IntArray {
        val keep = chunk - 2 * border
        val starts = IntList()
        var s = -border
        // Worked example for 3000 frames: keep is 1488, so starts are −6, 1482 and 2970, and the
        // last becomes 3000−1488−6 = 1506. Its kept frames are 1512 until 3000. With 0 frames no
        // chunk is made.
        while (s < frames - border) { starts.add(s); s += keep }
        // the last chunk's kept frames end exactly at the track end
        return starts.toIntArray().also { if (frames > keep) it[it.size - 1] = frames - keep - border }
    }

    /** Chunked activations. Unwritten frames = -1000 → sigmoid 0. */
    internal fun logits(spect: FloatArray, frames: Int, model: BeatActivationModel): BeatActivationModel.Activations {
        val beat = FloatArray(frames) { -1000f }
        val down = FloatArray(frames) { -1000f }
        val starts = chunkStarts(frames)
        // last chunk first, so earlier chunks win where kept frames overlap
        for (c in starts.indices.reversed()) {
            val start = starts[c]
            // chunk input in the spectrogram's own layout, zero-padded outside the track
            val input = FloatArray(bands * chunk)
            val lo = maxOf(start, 0); val hi = minOf(start + chunk, frames)
            // A negative start puts the first real frame at offset −start in the chunk input. Rows
            // outside the track stay zero.
            if (hi > lo) System.arraycopy(spect, lo * bands, input, (lo - start) * bands, (hi - lo) * bands)
            val out = model.activations(input)
            // Only frames border until chunk−border of each chunk are copied, clipped to the
            // track.
            val a = maxOf(start + border, 0)
            val b = minOf(start + chunk - border, frames)
            for (f in a until b) {
                beat[f] = out.beat[f - start]
                down[f] = out.downbeat[f - start]
            }
        }
        return BeatActivationModel.Activations(beat, down)
    }

    data class Result(val beats: DoubleArray, val downbeats: DoubleArray) {
        /**
         * Arrays compare by content here, not by identity.
         */
        override fun equals(other: Any?): Boolean =
            other is Result && beats.contentEquals(other.beats) && downbeats.contentEquals(other.downbeats)

        override fun hashCode(): Int = beats.contentHashCode() * 31 + downbeats.contentHashCode()

        override fun toString(): String =
            "Result(beats=${beats.contentToString()}, downbeats=${downbeats.contentToString()})"
    }

    /**
     * Activations → seconds: peak frames / fps, downbeats snapped to the
     * nearest beat and deduplicated.
     */
    fun result(beatLogits: FloatArray, downbeatLogits: FloatArray): Result {
        val beats = peaks(beatLogits).map { it / fps }
        val downbeats = peaks(downbeatLogits).map { it / fps }
        // With no beats, downbeats are kept unsnapped. Otherwise two downbeats nearest the same
        // beat collapse into one.
        val snapped = if (beats.isEmpty()) downbeats.toList()
                      else downbeats.map { d -> beats.minByOrNull { abs(it - d) }!! }.distinct()
        return Result(beats.toDoubleArray(), snapped.sorted().toDoubleArray())
    }

    /** Positive local maxima over ±3 frames, merged into peak positions in frames. */
    internal fun peaks(x: FloatArray): DoubleArray {
        val idx = IntList()
        // A logit above 0 is a sigmoid above 0.5.
        for (i in x.indices) if (x[i] > 0) {
            var isMax = true
            for (j in -3..3) {
                val k = i + j
                if (k < 0 || k >= x.size) continue
                // Strict comparison lets equal neighbours on a plateau all count as maxima; the
                // clustering below merges them.
                if (x[k] > x[i]) { isMax = false; break }
            }
            if (isMax) idx.add(i)
        }
        // a peak within 1 frame of the running cluster mean joins that cluster;
        // each cluster is reported at its mean frame
        val out = DoubleList()
        var mean = 0.0; var hasMean = false; var count = 0.0
        for (k in 0 until idx.size) {
            val f = idx.get(k).toDouble()
            // The index list is ascending, so no abs is needed. Example: maxima 10, 11, 12 give
            // mean 10.5 after 11; 12 is 1.5 away, so the output is 10.5 and 12.
            if (hasMean && f - mean <= 1.0) { count += 1; mean += (f - mean) / count }
            else { if (hasMean) out.add(mean); mean = f; hasMean = true; count = 1.0 }
        }
        if (hasMean) out.add(mean)
        return out.toDoubleArray()
    }

}
