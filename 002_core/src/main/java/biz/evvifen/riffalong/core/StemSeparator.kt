package biz.evvifen.riffalong.core

import kotlin.math.max
import kotlin.math.sqrt

/**
 * Chunked demucs separation over any [PCMSource], streaming each
 * completed piece of stems out through a [StemSink] instead of returning
 * whole-song arrays. Memory here scales with the overlap-add window (one
 * segment per stem channel), never with song length.
 */
class StemSeparator(
    val model: StemSeparationModel,
    /** Fractional overlap between neighboring segments, 0..1. */
    val overlap: Double = 0.25,
    /**
     * Normalizes the input mixture by its mean/std before separating and
     * un-normalizes each stem by the same values. The statistics are
     * derived from the mono mixture.
     */
    val normalize: Boolean = true,
) {
    /**
     * Built once from the model's hop and fftSize, and shared by every segment.
     */
    private val spectrogram =
        HTDemucsSpectrogram(
            hop = model.configuration.hop,
            fftSize = model.configuration.fftSize,
        )

    // Scratch buffers reused across every segment of a separate() call rather
    // than reallocated per segment.
    private var spectrogramInput = FloatArray(0)
    private var segmentOutput = FloatArray(0)

    /**
     * Separates the whole [source] into [into] chunk-by-chunk; only one
     * overlap window's worth of audio is ever held in memory. [isCancelled]
     * is polled before each chunk for cooperative cancellation — defaults
     * to never cancelled.
     */
    fun separate(
        source: PCMSource,
        into: StemSink,
        progress: ((SeparationProgress) -> Unit)? = null,
        isCancelled: () -> Boolean = { false },
    ) {
        val config = model.configuration
        val channels = config.channels
        val segment = config.segment
        val sourceCount = config.sources.size
        // The segment layout and the stem row count both assume the model's channel count.
        require(source.channelCount == channels) { "source must have $channels channels" }

        val totalFrames = source.frameCount
        // With normalize off, mean 0 and std 1 leave both the input scaling and the output
        // unscaling unchanged.
        val (mean, std) = if (normalize) monoStatistics(source) else (0f to 1f)
        val offsets = chunkOffsets(totalFrames, segment, overlap)
        val weight = transitionWeight(segment)

        // Streaming overlap-add: a rolling accumulator of one segment per stem
        // channel, indexed relative to the start of the current chunk. After each
        // chunk, the frames before the next chunk's start are final and emitted.
        val rows = sourceCount * channels
        val accum = FloatArray(rows * segment)
        val wSum = FloatArray(segment)
        var stems: List<FloatArray> = emptyList()
        var stemFrames = -1 // frame count the current stem arrays were allocated for

        // Progress starts at 0 of N before any chunk, then reaches index + 1 after each chunk is
        // appended.
        progress?.invoke(SeparationProgress(0, offsets.size))

        for ((index, offset) in offsets.withIndex()) {
            // Chunks already appended stay in the sink when cancellation throws.
            if (isCancelled()) throw SeparationCancelled()

            // A chunk shorter than a segment is centered in its padded window.
            val chunkLen = minOf(segment, totalFrames - offset)
            // Example: total 10, segment 8, offset 6 gives chunkLen 4 and startPad 2, so the read
            // starts at frame 4.
            val startPad = (segment - chunkLen) / 2
            val window = source.read(offset - startPad, segment)
            if (normalize) {
                for (i in window.indices) window[i] = (window[i] - mean) / std
            }
            val output = separateSegment(window, reuse = true)

            for (r in 0 until rows) {
                val row = r * segment
                for (i in 0 until chunkLen) {
                    // The model output is offset by startPad, so only the real chunk frames are
                    // accumulated. The weight is indexed from the chunk start.
                    accum[row + i] += weight[i] * output[row + startPad + i]
                }
            }
            for (i in 0 until chunkLen) {
                wSum[i] += weight[i]
            }

            // Frames before the next chunk's start receive no further contributions.
            val next = if (index + 1 < offsets.size) offsets[index + 1] else totalFrames
            // For every chunk but the last, this equals the stride. Example: segment 8, overlap
            // 0.25 gives 6 finished frames and 2 kept.
            val finished = next - offset
            // Arrays are reallocated only when the emitted length changes, normally just for the
            // last chunk. The sink may get the same arrays again.
            if (finished != stemFrames) {
                stems = List(sourceCount) { FloatArray(channels * finished) }
                stemFrames = finished
            }
            for (s in 0 until sourceCount) {
                val out = stems[s]
                for (c in 0 until channels) {
                    val row = (s * channels + c) * segment
                    val base = c * finished
                    for (i in 0 until finished) {
                        // Every weight is positive, so wSum is nonzero for each emitted frame.
                        out[base + i] = accum[row + i] / wSum[i] * std + mean
                    }
                }
            }
            into.append(stems, finished)

            // Shift the unfinished tail to the front and clear the freed space.
            val kept = segment - finished
            for (r in 0 until rows) {
                val row = r * segment
                System.arraycopy(accum, row + finished, accum, row, kept)
                accum.fill(0f, row + kept, row + segment)
            }
            System.arraycopy(wSum, finished, wSum, 0, kept)
            wSum.fill(0f, kept, segment)

            progress?.invoke(SeparationProgress(index + 1, offsets.size))
        }
    }

    /**
     * Separates one model segment, converting the mixture into the
     * spectrogram-branch input internally and reconstructing the two model
     * branches into per-stem audio. Every input here is caller-supplied, so
     * this entry point does not normalize (only [separate] does, once per
     * song). A fresh output array is returned.
     */
    fun separateSegment(window: FloatArray): FloatArray = separateSegment(window, reuse = false)

    /**
     * Shared body. Reuses the output buffer when [reuse] is set ([separate]'s
     * inner loop); otherwise allocates a fresh one, so a caller holding an
     * earlier result never sees it overwritten by a later call.
     */
    private fun separateSegment(
        window: FloatArray,
        reuse: Boolean,
    ): FloatArray {
        val config = model.configuration
        spectrogramInput =
            spectrogram.specInterleaved(
                x = window,
                rows = config.channels,
                length = config.segment,
                into = spectrogramInput,
            )
        val (freqMask, timeWaveform) = model.predict(waveform = window, spectrogram = spectrogramInput)

        val sourceCount = config.sources.size
        val channels = config.channels
        val rows = sourceCount * channels

        // The output loop below indexes timeWaveform up to result.size, so the sizes must match.
        check(timeWaveform.size == rows * config.segment) { "unexpected time-branch size" }

        val outputSize = rows * config.segment
        // The buffer is reused only when its size still matches the current configuration.
        val result = if (reuse && segmentOutput.size == outputSize) segmentOutput else FloatArray(outputSize)
        if (reuse) segmentOutput = result
        spectrogram.ispecInterleaved(
            data = freqMask,
            rows = rows,
            bins = config.bins,
            frames = config.frames,
            length = config.segment,
            out = result,
        )
        // the output is the sum of the two branches
        for (i in result.indices) result[i] += timeWaveform[i]
        return result
    }

    companion object {
        /**
         * Segment start offsets: a fixed stride of `segment * (1 - overlap)`
         * from 0 up to the end of the source. The final chunk covers whatever
         * frames remain, possibly fewer than a full segment.
         */
        fun chunkOffsets(
            total: Int,
            segment: Int,
            overlap: Double,
        ): List<Int> {
            // The stride must be at least 1, or `step` throws. Example: segment 8, overlap 0.25
            // gives stride 6 and offsets [0, 6] for total 10. Total 0 gives no offsets.
            val stride = ((1 - overlap) * segment).toInt()
            return (0 until total step stride).toList()
        }

        /**
         * Triangular overlap weight: ramps up to the segment midpoint and back
         * down, scaled so its peak is 1.
         */
        fun transitionWeight(segment: Int): FloatArray {
            val half = (segment + 1) / 2
            // Example: segment 5 gives [1,2,3,2,1], which scales to [0.33,0.67,1,0.67,0.33].
            val weight = FloatArray(segment) { i -> if (i < half) (i + 1).toFloat() else (segment - i).toFloat() }
            // The list is empty only when segment is 0.
            val maximum = weight.maxOrNull() ?: 1f
            for (i in weight.indices) weight[i] /= maximum
            return weight
        }

        /**
         * Mean and std of the mono mixture (mean of channels), streamed in
         * constant-size blocks so a song's worth of audio is never resident.
         */
        internal fun monoStatistics(source: PCMSource): Pair<Float, Float> {
            // This block size bounds the memory used per read, whatever the song length.
            val blockFrames = 65_536
            var sum = 0.0
            var sumSquare = 0.0
            val channels = source.channelCount
            var cursor = 0
            while (cursor < source.frameCount) {
                val frames = minOf(blockFrames, source.frameCount - cursor)
                val block = source.read(cursor, frames)
                for (frame in 0 until frames) {
                    var value = 0.0
                    for (c in 0 until channels) {
                        // Blocks are channel-major: channel c's frames start at c * frames.
                        value += block[c * frames + frame]
                    }
                    value /= channels
                    sum += value
                    sumSquare += value * value
                }
                cursor += frames
            }
            // Clamped to 1 so an empty source yields mean 0 instead of dividing by zero.
            val n = max(source.frameCount, 1).toDouble()
            val mean = sum / n
            // Rounding in E[x²] − mean² can go slightly negative, which would make sqrt return
            // NaN.
            val std = sqrt(max(sumSquare / n - mean * mean, 0.0))
            // A silent (or constant) mixture has zero variance; a tiny epsilon
            // avoids dividing by zero.
            return mean.toFloat() to (std + 1e-8).toFloat()
        }
    }
}
