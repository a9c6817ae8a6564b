/*
 * Serves planar reads from a buffer holding each channel's frames contiguously; a read window
 * partly outside the buffer keeps zeros there, e.g. start −2, count 5 copies three frames to
 * offset 2.
 */
package biz.evvifen.riffalong.core

import kotlin.math.max
import kotlin.math.min

/// Wraps a planar Float32 buffer in a `PCMSource`. Out-of-range reads zero-fill.
class InMemoryPCMSource(
    val samples: FloatArray,
    override val channelCount: Int,
) : PCMSource {
    override val frameCount: Int = samples.size / channelCount

    override fun read(start: Int, count: Int): FloatArray {
        val out = FloatArray(channelCount * count)
        val lo = max(start, 0)
        val hi = min(start + count, frameCount)
        if (lo >= hi) return out
        for (c in 0 until channelCount) {
            System.arraycopy(samples, c * frameCount + lo, out, c * count + (lo - start), hi - lo)
        }
        return out
    }
}
