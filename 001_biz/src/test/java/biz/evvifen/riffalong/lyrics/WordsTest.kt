/*
 * Needs espeak-ng and ffmpeg on the path: it speaks a sentence, pads it into a stereo 44.1 kHz
 * WAV, imports and prepares it, then transcribes it in US English. It checks the words heard,
 * their order and timing, the first word's phrase flag and the words file. It then checks that a
 * removal made while a second run is going keeps the words gone after that run ends.
 */
package biz.evvifen.riffalong.lyrics

import biz.evvifen.riffalong.TestApp
import java.io.File
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class WordsTest {
    @TempDir lateinit var dir: File

    @Test
    fun `the words of a sung recording are written down with their times`() {
        val app = TestApp.start(File(dir, "data"))
        // Speech with half a second of silence around it, as a song's recording.
        val speech = File(dir, "Speech.wav")
        val espeak = ProcessBuilder("espeak-ng", "-v", "en-us+klatt6", "-s", "180", "-w", File(dir, "said.wav").path,
            "the quick brown fox jumps over the lazy dog").inheritIO().start()
        assertEquals(0, espeak.waitFor())
        // adelay puts 500 ms of silence before each of the two channels and apad adds half a
        // second after, so the speech begins near 0.5 s.
        val pad = ProcessBuilder("ffmpeg", "-v", "error", "-i", File(dir, "said.wav").path,
            "-af", "adelay=500|500,apad=pad_dur=0.5", "-ar", "44100", "-ac", "2", speech.path).inheritIO().start()
        assertEquals(0, pad.waitFor())
        val song = runBlocking { app.library.importAudio(speech) }
        app.preparer.prepare(song)
        TestApp.await(120, "stems") { app.library.song(song.id)?.stemsReady == true }

        assertTrue(app.words.isSupported())
        assertTrue(Locale.US in runBlocking { app.words.languages() })
        app.words.transcribe(app.library.song(song.id)!!, Locale.US)
        TestApp.await(120, "words") { app.words.words.value[song.id] != null }
        val words = app.words.words.value.getValue(song.id).words
        val heard = words.map { it.text }
        assertTrue(heard.containsAll(listOf("quick", "brown", "fox", "lazy", "dog")), "heard $heard")
        // Starts must rise strictly from word to word, and each word must end after it starts.
        assertTrue(words.zipWithNext().all { (a, b) -> a.start < b.start && a.start < a.end })
        // With the speech starting near 0.5 s, a first start at 0.4 s or later leaves 0.1 s of
        // slack before the padding ends.
        assertTrue(words.first().start >= 0.4 && words.last().end <= 3.6, "times ${words.map { it.start }}")
        assertTrue(words.first().phraseStart)
        assertTrue(app.library.wordsFile(song).isFile)

        // Words removed while a new run is under way stay removed.
        app.words.transcribe(app.library.song(song.id)!!, Locale.US)
        app.words.remove(app.library.song(song.id)!!)
        TestApp.await(120, "the run to end") { app.words.status.value[song.id] == null }
        // The extra half second gives a late result from the second run time to show before the
        // checks below.
        Thread.sleep(500)
        assertNull(app.words.words.value[song.id])
        assertFalse(app.library.wordsFile(song).exists())
    }
}
