/*
 * Runs the full preparation of an 8.6 s click track from TestApp: import, stem separation and
 * analysis, each awaited by polling. It checks that six stems come out as stereo float WAVs with
 * as many frames as the input, that the clicks are found as beats half a second apart, and that
 * the chart names C major before the chord change and G major after it.
 */
package biz.evvifen.riffalong.separation

import biz.evvifen.riffalong.TestApp
import biz.evvifen.riffalong.audio.WavFile
import biz.evvifen.riffalong.core.ChordChart
import java.io.File
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SongPipelineTest {
    @TempDir lateinit var dir: File

    @Test
    fun `an added recording gets six float stems, its beats and a chord on each beat`() {
        val app = TestApp.start(File(dir, "data"))
        val input = TestApp.clickTrack(File(dir, "Clicks in C.wav"))
        val song = runBlocking { app.library.importAudio(input) }
        assertTrue(app.library.audioFile(song).isFile)
        assertEquals(listOf(song.id), app.library.songs.value.map { it.id })

        app.preparer.prepare(song)
        // The wait also ends when preparation fails, so a failed separation fails on the stem
        // checks below instead of after the whole 300 s.
        TestApp.await(300, "stems") { app.library.song(song.id)?.stemsReady == true || app.preparer.status.value[song.id] is SongPreparer.Status.Failed }
        val frames = WavFile.open(input).frameCount
        val stems = app.library.stemFiles(app.library.song(song.id)!!)
        assertEquals(setOf("drums", "bass", "other", "vocals", "guitar", "piano"), stems.keys)
        for ((name, file) in stems) {
            val wav = WavFile.open(file)
            assertEquals(2, wav.channels, name)
            assertEquals(frames, wav.frameCount, name)
            // The format code of the fmt chunk: 3 is IEEE float.
            RandomAccessFile(file, "r").use { it.seek(20); assertEquals(3, it.read() or (it.read() shl 8), name) }
        }

        TestApp.await(120, "analysis") { app.analyzer.analyses.value[song.id] != null }
        assertTrue(app.library.analysisFile(song).isFile)
        val analysis = app.analyzer.analyses.value.getValue(song.id)
        // Clicks fall at 0.25 s and every 0.5 s up to 8.25 s, 17 in all; this window keeps them
        // and drops any beat found at the very edges.
        val clicks = analysis.beats.filter { it in 0.2..8.4 }
        assertEquals(17, clicks.size, "beats ${analysis.beats.toList()}")
        for (gap in clicks.zipWithNext { a, b -> b - a }) assertEquals(0.5, gap, 0.03)
        val chart = ChordChart(analysis)
        assertEquals(analysis.beats.size, chart.beats.size)
        // For 8.6 s the chord change falls at 4.3 minus 4.3 % 0.5 plus 0.25, which is 4.25 s, so
        // each window stays 0.35 s clear of it.
        assertEquals(setOf("C:maj"), chart.beats.filter { it.time in 0.5..3.9 }.map { it.chord.harte }.toSet())
        assertEquals(setOf("G:maj"), chart.beats.filter { it.time in 4.6..8.0 }.map { it.chord.harte }.toSet())
    }
}
