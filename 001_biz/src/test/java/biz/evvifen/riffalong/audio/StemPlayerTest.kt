package biz.evvifen.riffalong.audio

import biz.evvifen.riffalong.TestApp
import java.io.File
import java.util.Collections
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Playback as SongController drives it: stems loaded into a StemPlayer on the sound device. */
class StemPlayerTest {
    @TempDir lateinit var dir: File
    private val player = StemPlayer()

    @AfterEach fun release() = player.release()

    /** A float stereo stem of a sine at [hz] that starts after [silence] seconds. */
    private fun stem(name: String, hz: Double, seconds: Double, silence: Double = 0.0): File {
        val file = File(dir, "$name.wav")
        val frames = (seconds * 44100).toInt()
        WavWriter(file, 44100, 2, float = true).use { w ->
            w.write(FloatArray(frames * 2) { i ->
                val t = i / 2 / 44100.0
                if (t < silence) 0f else (0.3 * sin(2 * PI * hz * t)).toFloat()
            })
        }
        return file
    }

    /** Plays until the player stops by itself and returns the left channel it rendered. */
    private fun playThrough(): FloatArray {
        val blocks = Collections.synchronizedList(mutableListOf<FloatArray>())
        player.tap = { block, frames -> blocks += FloatArray(frames) { block[it * 2] } }
        player.play()
        TestApp.await(60, "the end of the song") { !player.isPlaying.value }
        return synchronized(blocks) { blocks.flatMap { it.asIterable() } }.toFloatArray()
    }

    /** Frequency from upward zero crossings between the first and last loud sample. */
    private fun pitch(x: FloatArray): Double {
        val loud = x.indices.filter { abs(x[it]) > 0.05 }
        val from = loud.first() + 4410
        val to = loud.last() - 4410
        val ups = (from until to).filter { x[it - 1] < 0 && x[it] >= 0 }
        return (ups.size - 1) * 44100.0 / (ups.last() - ups.first())
    }

    private fun soundingSeconds(x: FloatArray): Double {
        val loud = x.indices.filter { abs(x[it]) > 0.05 }
        return (loud.last() - loud.first()) / 44100.0
    }

    @Test
    fun `stems play through, slower with the pitch kept, and higher with the length kept`() {
        player.load(mapOf("guitar" to stem("guitar", 440.0, 3.0), "bass" to stem("bass", 440.0, 3.0)))
        player.setMuted(setOf("bass"))
        val plain = playThrough()
        assertEquals(3.0, soundingSeconds(plain), 0.05)
        assertEquals(440.0, pitch(plain), 1.0)
        // Past the first block's ramp, only one stem's level is heard: the muted one is out of the mix.
        val level = plain.copyOfRange(44100, 88200).maxOf { abs(it) }
        assertTrue(level in 0.25f..0.35f, "level $level")

        player.seek(0.0)
        player.setRate(0.75f)
        val slow = playThrough()
        assertEquals(4.0, soundingSeconds(slow), 0.08)
        assertEquals(440.0, pitch(slow), 2.0)

        player.seek(0.0)
        player.setRate(1f)
        player.setSemitones(2)
        val high = playThrough()
        assertEquals(3.0, soundingSeconds(high), 0.08)
        assertEquals(440.0 * Math.pow(2.0, 2 / 12.0), pitch(high), 2.0)
    }

    @Test
    fun `the count-in clicks come before the music and a loop goes back to its start`() {
        // Silence until 1 s, then the tone, so the clicks stand alone.
        player.load(mapOf("guitar" to stem("guitar", 440.0, 4.0, silence = 1.0)))
        player.countIn = { StemPlayer.CountIn(beats = 4, interval = 0.25) }
        val beats = mutableListOf<Int>()
        player.onCountInBeat = { index, _ -> beats += index }
        val blocks = Collections.synchronizedList(mutableListOf<FloatArray>())
        player.tap = { block, frames -> blocks += FloatArray(frames) { block[it * 2] } }
        var restarts = 0
        player.onLoopRestart = { restarts++ }
        player.setLoop(1.5..2.5)
        player.seek(1.5)
        player.play()
        TestApp.await(30, "two loops") { restarts >= 2 }
        player.pause()
        val out = synchronized(blocks) { blocks.flatMap { it.asIterable() } }.toFloatArray()
        // Four clicks 0.25 s apart, then the tone from the loop's start.
        val clickStarts = (0 until 44100).filter { i -> abs(out[i]) > 0.05 && (maxOf(0, i - 2000) until i).all { abs(out[it]) <= 0.05 } }
        assertEquals(4, clickStarts.size, "clicks at $clickStarts")
        for ((a, b) in clickStarts.zipWithNext()) assertEquals(0.25, (b - a) / 44100.0, 0.01)
        assertTrue(beats.isNotEmpty())
        val music = clickStarts.last() + 11025
        assertEquals(440.0, pitch(out.copyOfRange(music, music + 44100)), 2.0)
        assertTrue(player.currentTime in 1.5..2.5, "loops inside 1.5…2.5, at ${player.currentTime}")
    }
}
