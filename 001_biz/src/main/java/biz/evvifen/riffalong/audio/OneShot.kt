package biz.evvifen.riffalong.audio

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.SourceDataLine

/**
 * Plays a mono buffer once on the default output, off the caller's thread. Each sound opens its
 * own line, so sounds overlap instead of queueing. With no line to be had nothing sounds.
 */
object OneShot {
    /** Receives the samples as they are written to the line, or all at once when no line opens. */
    @Volatile var tap: ((FloatArray) -> Unit)? = null

    /** Zero when the riffalong.silent property is set, as for the stem player. */
    private val gain = if (System.getProperty("riffalong.silent") != null) 0f else 1f

    private val players: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "RiffalongOneShot").apply { isDaemon = true }
    }

    /** Starts [samples] at [rate] Hz and returns at once. */
    fun play(samples: FloatArray, rate: Int) {
        if (samples.isEmpty() || rate <= 0) {
            return
        }
        players.execute { sound(samples, rate) }
    }

    private fun sound(samples: FloatArray, rate: Int) {
        // 16-bit signed little-endian mono.
        val format = AudioFormat(rate.toFloat(), 16, 1, true, false)
        val line: SourceDataLine? = runCatching {
            AudioSystem.getSourceDataLine(format).apply { open(format) }
        }.getOrNull()
        if (line == null) {
            tap?.invoke(samples)
            return
        }
        runCatching {
            line.start()
            val bytes = ByteArray(CHUNK * 2)
            var at = 0
            while (at < samples.size) {
                val n = minOf(CHUNK, samples.size - at)
                tap?.invoke(samples.copyOfRange(at, at + n))
                for (i in 0 until n) {
                    val v = ((samples[at + i] * gain).coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt()
                    bytes[i * 2] = v.toByte()
                    bytes[i * 2 + 1] = (v shr 8).toByte()
                }
                // Blocks this worker, not the caller, while the line makes room.
                line.write(bytes, 0, n * 2)
                at += n
            }
            line.drain()
        }
        line.close()
    }

    private const val CHUNK = 1024
}
