/*
 * Appends successive planar chunks (each stem holds `frames` samples per channel) to growing
 * per-source, per-channel arrays, and `stems` returns copies trimmed to the total frames appended
 * so far.
 */
package biz.evvifen.riffalong.core

import kotlin.math.max

/// Accumulates stem output into per-source planar accumulators.
class InMemoryStemSink(
    sources: Int,
    channels: Int,
) : StemSink {
    private val buffers = Array(sources) { Array(channels) { FloatArray(0) } }
    private var frameCount = 0

    val stems: List<List<FloatArray>> get() =
        buffers.map { channels -> channels.map { it.copyOf(frameCount) } }

    override fun append(stems: List<FloatArray>, frames: Int) {
        val needed = frameCount + frames
        for ((s, stem) in stems.withIndex()) {
            val channels = buffers[s]
            for (c in channels.indices) {
                // Capacity at least doubles on growth, so repeated small appends copy amortized
                // linear data.
                if (channels[c].size < needed) channels[c] = channels[c].copyOf(max(needed, channels[c].size * 2))
                System.arraycopy(stem, c * frames, channels[c], frameCount, frames)
            }
        }
        frameCount = needed
    }
}
