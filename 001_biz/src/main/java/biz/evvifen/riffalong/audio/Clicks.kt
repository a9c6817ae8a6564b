package biz.evvifen.riffalong.audio

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.random.Random

/** Synthesized sounds, as mono samples at the given sample rate: metronome clicks and strings. */
object Clicks {
    /** The accented beat: 0.05 s, a fifth higher and louder than [beat]. */
    fun accent(rate: Int): FloatArray = click(rate, 1980.0, 0.6f)

    /** An ordinary beat: 0.05 s. */
    fun beat(rate: Int): FloatArray = click(rate, 1320.0, 0.4f)

    /**
     * One string plucked at MIDI note [midi] and left to ring (Karplus-Strong): a noise burst
     * circulating in a delay line one period long, through a two-tap low-pass so the top dies
     * first.
     */
    fun pluck(midi: Int, rate: Int): FloatArray {
        if (rate <= 0) {
            return FloatArray(0)
        }
        val hz = 440.0 * 2.0.pow((midi - 69) / 12.0)
        // at least four samples a period, so the tuning below has room.
        val period = maxOf(4.0, rate / hz)
        val w = 2.0 * PI / period
        // the fundamental falls 60 dB in RING seconds: this much per pass.
        val fall = 10.0.pow(-3.0 / (RING * rate / period))
        // The low-pass is (1 − s)·y[n − line] + s·y[n − line − 1]. s = 0.5, the plain average,
        // loses more than that per pass on high notes, so there s shrinks until its loss at the
        // fundamental is just [fall].
        val q = (1 - fall * fall) / (2 * (1 - cos(w)))
        val s = if (q >= 0.25) 0.5 else (1 - sqrt(1 - 4 * q)) / 2
        val loss = minOf(0.99999, fall / sqrt(1 - 2 * s * (1 - s) * (1 - cos(w))))
        // The loop delays by the line, the low-pass's phase delay and d for the allpass, which
        // tunes the fraction: d stays in [0.1, 1.1) where the allpass is close to a pure delay.
        val lag = atan2(s * sin(w), 1 - s + s * cos(w)) / w
        val line = floor(period - lag - 0.1).toInt()
        val d = period - lag - line
        val a = (1 - d) / (1 + d)
        val out = FloatArray((PLUCK * rate).toInt())
        // A softened burst, one period long: a one-pole low-pass takes the edge off the pick.
        // Seeded by the note, so the same note always sounds the same.
        val random = Random(midi)
        var soft = 0.0
        val burst = DoubleArray(line) {
            soft += 0.5 * (random.nextDouble(-1.0, 1.0) - soft)
            soft
        }
        var x1 = 0.0
        var y1 = 0.0
        for (n in out.indices) {
            var v = if (n < line) burst[n] else 0.0
            if (n > line) {
                val avg = (1 - s) * out[n - line] + s * out[n - line - 1]
                val ap = a * avg + x1 - a * y1
                x1 = avg
                y1 = ap
                v += loss * ap
            }
            out[n] = v.toFloat()
        }
        // The loop keeps any offset in the burst nearly for good, and on a short line that would
        // outweigh the note; a 10 Hz high-pass on the way out removes it.
        val keep = 1.0 - 2.0 * PI * 10.0 / rate
        var last = 0.0
        var held = 0.0
        for (n in out.indices) {
            val v = out[n].toDouble()
            held = v - last + keep * held
            last = v
            out[n] = held.toFloat()
        }
        fadeOut(out, (FADE * rate).toInt())
        return normalize(out, 0.5f)
    }

    /** [notes] plucked in order, [STRUM] seconds apart, summed. */
    fun strum(notes: List<Int>, rate: Int): FloatArray {
        if (notes.isEmpty() || rate <= 0) {
            return FloatArray(0)
        }
        val gap = (STRUM * rate).toInt()
        val plucks = notes.map { pluck(it, rate) }
        val out = FloatArray(plucks.maxOf { it.size } + gap * (notes.size - 1))
        plucks.forEachIndexed { i, p ->
            for (n in p.indices) out[i * gap + n] += p[n]
        }
        return normalize(out, 0.6f)
    }

    /** A sine at [hz] with a faster inharmonic overtone, a 0.5 ms rise and a quick decay. */
    private fun click(rate: Int, hz: Double, level: Float): FloatArray {
        val out = FloatArray((rate * 0.05).toInt())
        for (n in out.indices) {
            val t = n.toDouble() / rate
            val rise = minOf(1.0, t / 0.0005)
            val tone = sin(2 * PI * hz * t) + 0.4 * sin(2 * PI * hz * 2.76 * t) * exp(-t / 0.003)
            out[n] = (rise * exp(-t / 0.01) * tone).toFloat()
        }
        // the last 5 ms fall to zero, so the end doesn't click.
        fadeOut(out, rate / 200)
        return normalize(out, level)
    }

    private fun fadeOut(samples: FloatArray, length: Int) {
        val n = minOf(length, samples.size)
        for (i in 0 until n) samples[samples.size - n + i] *= (n - 1 - i).toFloat() / n
    }

    /** Scales [samples] in place so the loudest is at [peak]; silence stays silent. */
    private fun normalize(samples: FloatArray, peak: Float): FloatArray {
        var most = 0f
        for (s in samples) most = maxOf(most, abs(s))
        if (most > 0f) {
            val g = peak / most
            for (i in samples.indices) samples[i] *= g
        }
        return samples
    }

    private const val PLUCK = 1.5
    private const val RING = 2.5
    private const val FADE = 0.2
    private const val STRUM = 0.012
}
