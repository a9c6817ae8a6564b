package biz.evvifen.riffalong

import biz.evvifen.riffalong.audio.WavWriter
import java.io.File
import java.util.UUID
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

/** Starts the app's services as `main` does, on a fresh data folder and preferences node. */
internal object TestApp {
    fun start(data: File): RiffalongApp {
        System.setProperty("riffalong.data", data.path)
        System.setProperty("riffalong.assets", File("assets").absolutePath)
        System.setProperty("riffalong.prefs", "biz/example/riffalong-test/${UUID.randomUUID()}")
        return RiffalongApp.start()
    }

    /** Polls [done] on the test thread until it holds, or fails after [seconds]. */
    fun await(seconds: Int, what: String, done: () -> Boolean) {
        val until = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < until) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * A 44.1 kHz stereo WAV of [seconds]: clicks every half second from 0.25 s (a higher click
     * opening each bar of four) over a C major chord that turns to G major halfway.
     */
    fun clickTrack(file: File, seconds: Double = 8.6): File {
        val rate = 44100
        val mono = FloatArray((seconds * rate).toInt())
        val change = seconds / 2 - seconds / 2 % 0.5 + 0.25
        fun hz(midi: Int) = 440.0 * Math.pow(2.0, (midi - 69) / 12.0)
        for (i in mono.indices) {
            val t = i.toDouble() / rate
            val notes = if (t < change) listOf(48, 60, 64, 67) else listOf(43, 55, 59, 62)
            mono[i] = notes.sumOf { 0.08 * sin(2 * PI * hz(it) * t) }.toFloat()
        }
        var beat = 0
        var at = 0.25
        while (at < seconds - 0.1) {
            val f = if (beat % 4 == 0) 8000.0 else 2000.0
            val s = (at * rate).toInt()
            for (i in 0 until (0.03 * rate).toInt()) {
                if (s + i >= mono.size) break
                val t = i.toDouble() / rate
                mono[s + i] += (0.6 * exp(-t * 150) * sin(2 * PI * f * t)).toFloat()
            }
            beat++
            at += 0.5
        }
        WavWriter(file, rate, 2, float = false).use { w -> w.write(FloatArray(mono.size * 2) { mono[it / 2] }) }
        return file
    }
}
