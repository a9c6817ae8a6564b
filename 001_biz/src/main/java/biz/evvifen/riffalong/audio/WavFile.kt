/*
 * Reads a WAV file's chunks once when it is opened, walking from byte 12 past each chunk until it
 * finds the data chunk. It then memory-maps that payload as a little-endian float or short view,
 * and exactly one of the two is set. The reading methods branch on that view and scale 16-bit
 * values by 1/32768. Each takes a frame range that may run past either end of the file and reads
 * only the part inside.
 */
package biz.evvifen.riffalong.audio

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import java.nio.channels.FileChannel

/**
 * A memory-mapped RIFF WAV file, read as interleaved or planar audio or as mono samples.
 * 32-bit float and 16-bit integer RIFF WAVs; anything else throws.
 */
class WavFile private constructor(
    val file: File,
    val sampleRate: Int,
    val channels: Int,
    val frameCount: Int,
    private val floats: FloatBuffer?,
    private val shorts: ShortBuffer?,
) {
    /**
     * Length in seconds. For example, 48000 frames at 44100 Hz gives about 1.088.
     */
    val duration: Double get() = frameCount.toDouble() / sampleRate

    /** Adds [gain]×source into [dst] — source frames [start, start+count) land at [dstOffset]; out-of-range frames add nothing. The gain ramps from [fromGain] to [gain] across the read. */
    fun mixInto(
        dst: FloatArray, dstOffset: Int, start: Long, count: Int,
        gain: Float, fromGain: Float = gain,
    ) {
        if (gain == 0f && fromGain == 0f) return
        // For example, start -2, count 5 and a 10-frame file clip to frames 0 until 3. Frame 0
        // lands two frames into dst, at dstOffset+2.
        val lo = maxOf(start, 0L)
        val hi = minOf(start + count, frameCount.toLong())
        if (lo >= hi) return
        // The ramp spans the whole requested run even when a piece of it lies outside the file
        val step = if (count > 1) (gain - fromGain) / count else 0f
        floats?.let {
            for (f in lo until hi) {
                val i = (f - start).toInt()
                val g = fromGain + step * i
                val d = (dstOffset + i) * channels
                val s = (f * channels).toInt()
                for (c in 0 until channels) dst[d + c] += g * it[s + c]
            }
        } ?: run {
            // open sets exactly one of the two views, so shorts is present whenever floats is
            // null.
            val sh = shorts!!
            for (f in lo until hi) {
                val i = (f - start).toInt()
                val g = (fromGain + step * i) / 32768f
                val d = (dstOffset + i) * channels
                val s = (f * channels).toInt()
                for (c in 0 until channels) dst[d + c] += g * sh[s + c]
            }
        }
    }

    /** Planar read: each channel contiguous ([count] frames per channel, frames [start, start+count) zero-padded past the file's ends). Same sample decode as [mixInto]. */
    fun readPlanar(start: Long, count: Int): FloatArray {
        // Sized for the full request, so frames outside the file stay 0.
        val out = FloatArray(channels * count)
        val lo = maxOf(start, 0L)
        val hi = minOf(start + count, frameCount.toLong())
        for (f in lo until hi) {
            val t = (f - start).toInt()
            val s = (f * channels).toInt()
            for (c in 0 until channels) out[c * count + t] = sample(s + c)
        }
        return out
    }

    /** Frames [start, start+count) averaged to mono — clipped to the part that lies inside the file. */
    fun readMono(start: Long = 0L, count: Int = frameCount): FloatArray {
        val lo = maxOf(start, 0L)
        val hi = minOf(start + count, frameCount.toLong())
        // Unlike readPlanar, there is no leading padding. Output index 0 is frame lo, and the
        // array is shorter than count when clipped.
        val out = FloatArray((hi - lo).toInt().coerceAtLeast(0))
        val scale = 1f / channels
        for (f in lo until hi) {
            val s = (f * channels).toInt()
            var sum = 0f
            for (c in 0 until channels) sum += sample(s + c)
            out[(f - lo).toInt()] = sum * scale
        }
        return out
    }

    private fun sample(index: Int): Float = floats?.get(index) ?: shorts!![index] / 32768f

    companion object {
        fun open(file: File): WavFile {
            // The mapping made below stays valid after use closes the file.
            RandomAccessFile(file, "r").use { raf ->
                val ch = raf.channel
                val head = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                ch.read(head, 0); head.flip()
                // Only bytes 0–3 and 8–11 are checked. The size field at bytes 4–7 is ignored.
                if (head.getInt() != 0x46464952 || head.getInt(8) != 0x45564157)
                    throw IOException("${file.name} isn't a WAV file")

                var format = 0; var channels = 0; var rate = 0; var bits = 0
                var pos = 12L
                // Stops when fewer than 8 bytes remain for a chunk header. Falling out of the loop
                // means no data chunk was found.
                while (pos + 8 <= ch.size()) {
                    val c = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                    ch.read(c, pos); c.flip()
                    val id = c.int; val size = c.int.toLong() and 0xffffffffL
                    val body = pos + 8
                    when (id) {
                        0x20746d66 -> { // "fmt "
                            val fmt = ByteBuffer.allocate(minOf(size, 40).toInt()).order(ByteOrder.LITTLE_ENDIAN)
                            ch.read(fmt, body)
                            fmt.flip()
                            format = fmt.getShort(0).toInt() and 0xffff
                            channels = fmt.getShort(2).toInt(); rate = fmt.getInt(4); bits = fmt.getShort(14).toInt()
                            // When the tag is 0xfffe and the chunk holds at least 26 bytes, the
                            // tag at body offset 24 replaces it.
                            if (format == 0xfffe && size >= 26) format = fmt.getShort(24).toInt() and 0xffff
                        }
                        0x61746164 -> { // "data"
                            val bytesPerSample = bits / 8
                            // A fmt chunk must come before data. Otherwise the zero defaults trip
                            // this check.
                            if (channels <= 0 || rate <= 0 || bytesPerSample <= 0) throw IOException("${file.name}: no format before data")
                            val available = ch.size() - body
                            // A size of 0, or one larger than the file, falls back to every byte
                            // after the chunk header.
                            val length = if (size == 0L || size > available) available else size
                            // A partial trailing frame is dropped. For example, 1003 bytes of
                            // 16-bit stereo give 250 frames, and 1000 bytes are mapped.
                            val frames = (length / (bytesPerSample * channels)).toInt()
                            val payload = ch.map(FileChannel.MapMode.READ_ONLY, body, frames.toLong() * bytesPerSample * channels)
                                .order(ByteOrder.LITTLE_ENDIAN)
                            return when {
                                format == 3 && bits == 32 -> WavFile(file, rate, channels, frames, payload.asFloatBuffer(), null)
                                format == 1 && bits == 16 -> WavFile(file, rate, channels, frames, null, payload.asShortBuffer())
                                else -> throw IOException("${file.name}: unsupported WAV format $format/$bits-bit")
                            }
                        }
                    }
                    // Chunk bodies are padded to an even length. A size of 5 therefore moves pos
                    // to body+6.
                    pos = body + size + (size and 1L)
                }
                throw IOException("${file.name} has no audio")
            }
        }
    }
}
