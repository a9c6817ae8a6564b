/*
 * Exercises BeatTracker and PitchDetector on synthetic audio from Synth. The beat test checks
 * tempo through the median gap and phase by matching beats to clicks. It also checks that audio of
 * two seconds or less gives no beats. The pitch test reads a 110 Hz sine, reads a 332 Hz sine as
 * MIDI 64 sharp, and expects null for silence.
 */
package biz.evvifen.riffalong.core

import biz.evvifen.riffalong.core.Synth.clicks
import biz.evvifen.riffalong.core.Synth.tones
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BeatAndPitchTest {
    @Test
    fun `the beat tracker follows a click track's tempo and phase`() {
        // 100 BPM: a click every 0.6 s from 0.3 s.
        val clicks = List(20) { 0.3 + 0.6 * it }
        // The last click falls at 0.3 + 0.6 × 19 = 11.7 s, inside the 12.5 s of audio.
        val beats = BeatTracker.beatsFromMono(Synth.silence(12.5).clicks(clicks), 44100.0)

        val gaps = beats.toList().zipWithNext { a, b -> b - a }.sorted()
        // Using the median of the sorted gaps lets a few odd gaps near the edges pass without
        // moving the result.
        assertEquals(0.6, gaps[gaps.size / 2], 0.02)
        val inside = beats.filter { it in 1.0..11.0 }
        assertTrue(inside.size >= 15, "beats ${beats.toList()}")
        for (beat in inside) assertTrue(clicks.any { kotlin.math.abs(it - beat) < 0.06 }, "beat $beat off the clicks")
        // Two seconds or less of audio is too short to track.
        assertEquals(0, BeatTracker.beatsFromMono(Synth.silence(1.5).clicks(listOf(0.5, 1.0)), 44100.0).size)
    }

    @Test
    fun `the pitch detector reads a string's pitch and its distance from the nearest note`() {
        val a2 = Synth.silence(0.1).tones(listOf(110.0), 0.0, 0.1, amplitude = 0.3)
        // copyOf(2048) cuts the 4410-sample tone to a 2048-sample window, about 46 ms or five
        // periods of 110 Hz.
        val reading = PitchDetector.detect(a2.copyOf(2048), 44100.0)!!
        assertEquals(110.0, reading.frequency, 0.5)
        assertTrue(reading.clarity > 0.9)

        val sharp = Synth.silence(0.1).tones(listOf(332.0), 0.0, 0.1, amplitude = 0.3)
        val note = PitchDetector.nearestNote(PitchDetector.detect(sharp.copyOf(4096), 44100.0)!!.frequency)
        assertEquals(64, note.midi)
        assertEquals(PitchDetector.cents(332.0, 64), note.cents, 3.0)
        // MIDI 64 is about 329.6 Hz, so 332 Hz is about 12 cents sharp, above the 10 required.
        assertTrue(note.cents > 10)

        // An all-zero window gives no reading at all.
        assertNull(PitchDetector.detect(FloatArray(2048), 44100.0))
    }
}
