package biz.evvifen.riffalong.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import biz.evvifen.riffalong.core.PitchDetector
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/** Captures the microphone and publishes a smoothed frequency. When Probe
 *  is on, a synthetic tone is fed in instead of the microphone. */
class TunerEngine {
    var frequency: Double? by mutableStateOf(null)
    /** True once we've tried to open the microphone and couldn't. */
    var failed: Boolean by mutableStateOf(false)

    private val recent = ArrayList<Double>()
    private var lastHeard = 0L

    /** Runs until the coroutine is cancelled. */
    suspend fun run() = withContext(Dispatchers.IO) {
        if (Probe.on) {
            while (isActive) {
                val sine = FloatArray(4096) { Math.sin(697.4335690969341 * it / 44100.0).toFloat() * 0.6f }
                heard(sine)
                delay(100)
            }
            return@withContext
        }

        // Must match the little-endian 16-bit decoding below and the 44100 rate passed to the
        // detector.
        val format = AudioFormat(44100f, 16, 1, true, false)
        val line = runCatching { AudioSystem.getTargetDataLine(format).apply { open(format, 16384) } }
            .getOrElse { null }
        if (line == null) { failed = true; return@withContext }

        // 8192 bytes give 4096 mono samples, about 93 ms at 44100 Hz.
        val bytes = ByteArray(8192)
        try {
            line.start()
            while (isActive) {
                val n = line.read(bytes, 0, bytes.size)
                if (n <= 0) continue
                // 16-bit signed little-endian PCM to [-1, 1)
                val samples = FloatArray(n / 2) {
                    val lo = bytes[2 * it].toInt() and 0xFF
                    // Not masked, so the sign carries into the high bits: bytes 0x00, 0x80 give
                    // -32768, which is -1.0.
                    val hi = bytes[2 * it + 1].toInt()
                    ((hi shl 8) or lo) / 32768f
                }
                heard(samples)
            }
        } finally {
            // Runs on cancellation too, so the microphone is released when the coroutine ends.
            line.stop()
            line.close()
        }
    }

    fun heard(samples: FloatArray) {
        val reading = PitchDetector.detect(samples, 44100.0, 60.0, 1200.0)
        if (reading != null && reading.clarity > 0.85) {
            // A jump of more than 80 cents from the last reading starts a
            // fresh history, so the median follows the new note at once.
            val previous = recent.lastOrNull()
            if (previous != null) {
                val cents = 1200 * Math.log(reading.frequency / previous) / Math.log(2.0)
                if (Math.abs(cents) > 80) recent.clear()
            }
            recent += reading.frequency
            if (recent.size > 5) recent.removeAt(0)
            // Upper median when the count is even: with four readings, index 2.
            frequency = recent.sorted()[recent.size / 2]
            lastHeard = System.currentTimeMillis()
        } else if (System.currentTimeMillis() - lastHeard > 800) {
            recent.clear(); frequency = null
        }
    }
}
