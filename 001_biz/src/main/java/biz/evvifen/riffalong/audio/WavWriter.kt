package biz.evvifen.riffalong.audio

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Streaming RIFF writer — frames are appended as they come and the header's sizes are rewritten on close. */
class WavWriter(
    val file: File,
    val sampleRate: Int,
    val channels: Int,
    val float: Boolean,
) : AutoCloseable {
    /**
     * Truncating first keeps stale bytes of an older, longer file from trailing the new data.
     */
    private val raf = RandomAccessFile(file, "rw").apply { setLength(0) }
    private val channel = raf.channel
    private var frames = 0L
    // Reused across writes and only grown when a block needs more room
    private var buffer = ByteBuffer.allocate(0).order(ByteOrder.LITTLE_ENDIAN)

    /**
     * The placeholder header has zero sizes and puts the first frame at byte 44.
     */
    init { writeHeader() }

    /** Appends [frameCount] (default: the whole array) frames, interleaved across channels. */
    fun write(samples: FloatArray, frameCount: Int = samples.size / channels) {
        val bytes = frameCount * channels * (if (float) 4 else 2)
        if (buffer.capacity() < bytes) buffer = ByteBuffer.allocate(bytes).order(ByteOrder.LITTLE_ENDIAN)
        buffer.clear()
        val n = frameCount * channels
        if (float) {
            buffer.asFloatBuffer().put(samples, 0, n)
            // Writing through the float view doesn't move the byte buffer's position, so it is set
            // by hand.
            buffer.position(n * 4)
        } else {
            for (i in 0 until n)
                // Clamped, then scaled by 32767: 1.0 becomes 32767 and -1.0 becomes -32767, so
                // -32768 never appears.
                buffer.putShort((samples[i].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt().toShort())
        }
        buffer.flip()
        // A channel write may take only part of the buffer, hence the loop.
        while (buffer.hasRemaining()) channel.write(buffer)
        frames += frameCount
    }

    /** Appends planar audio (channel-major, [frameCount] frames per channel) as this writer's interleaved frames. */
    fun writePlanar(planar: FloatArray, frameCount: Int) {
        val interleaved = FloatArray(frameCount * channels)
        for (c in 0 until channels)
            for (t in 0 until frameCount) interleaved[t * channels + c] = planar[c * frameCount + t]
        write(interleaved, frameCount)
    }

    override fun close() {
        writeHeader()   // the sizes in here are final now
        channel.force(false)
        raf.close()
    }

    private fun writeHeader() {
        val bytesPerSample = if (float) 4 else 2
        val dataBytes = frames * channels * bytesPerSample
        val h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its own field: 44 header bytes minus 8, plus the
        // data.
        h.putInt(0x46464952).putInt((36 + dataBytes).toInt()).putInt(0x45564157)
        h.putInt(0x20746d66).putInt(16).putShort((if (float) 3 else 1).toShort())
            .putShort(channels.toShort()).putInt(sampleRate)
            .putInt(sampleRate * channels * bytesPerSample)
            .putShort((channels * bytesPerSample).toShort())
            .putShort((bytesPerSample * 8).toShort())
        h.putInt(0x61746164).putInt(dataBytes.toInt())
        h.flip()
        channel.write(h, 0)
        if (frames == 0L) channel.position(44)   // the positional write leaves the channel position alone, so skip past the header
    }
}
