package biz.evvifen.riffalong.core

import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** Test audio: sine chords and clicks, mono float PCM. */
internal object Synth {
    fun silence(seconds: Double, rate: Double = 44100.0) = FloatArray((seconds * rate).toInt())

    /** Adds sines at [frequencies] from [from] to [to] seconds. */
    fun FloatArray.tones(frequencies: List<Double>, from: Double, to: Double, amplitude: Double = 0.1, rate: Double = 44100.0): FloatArray {
        for (i in (from * rate).toInt() until minOf(size, (to * rate).toInt())) {
            val t = i / rate
            for (f in frequencies) this[i] += (amplitude * sin(2 * PI * f * t)).toFloat()
        }
        return this
    }

    /** Adds a 30 ms decaying click of [frequency] Hz at each of [times]. */
    fun FloatArray.clicks(times: List<Double>, frequency: Double = 2000.0, amplitude: Double = 0.6, rate: Double = 44100.0): FloatArray {
        for (start in times) {
            val s = (start * rate).toInt()
            for (i in 0 until (0.03 * rate).toInt()) {
                if (s + i >= size) break
                val t = i / rate
                this[s + i] += (amplitude * exp(-t * 150) * sin(2 * PI * frequency * t)).toFloat()
            }
        }
        return this
    }

    fun midiHz(midi: Int) = 440.0 * Math.pow(2.0, (midi - 69) / 12.0)
}
