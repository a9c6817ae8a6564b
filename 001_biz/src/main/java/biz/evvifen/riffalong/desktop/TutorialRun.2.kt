package biz.evvifen.riffalong.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Offset
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.chords.SongContentMode
import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.practice.openTrickySections
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image

// Plays scripted takes and records them as frames plus audio
internal class TutorialRun(internal val state: DesktopState, private val folder: File) {

    // Scene the recorded frames are rendered from
    internal lateinit var scene: ImageComposeScene

    private var recording = false

    // Folder receiving the current take's frames
    private var frames: File = folder

    private val frameTimes = ArrayList<Pair<File, Long>>()

    private var startedAt = 0L

    // Number of frames still being encoded
    private val encoding = AtomicInteger()

    private var music = ByteArrayOutputStream()

    private var musicFrames = 0L

    private val lines = ArrayList<Pair<Long, File>>()

    private var lineEnds = 0L

    private suspend fun record(name: String, heading: String, script: suspend TutorialRun.() -> Unit) {
        reset()
        setPointer(Offset(900f, 460f))
        setTitle(heading)
        setCaption("")
        setKeycap(null)
        // Clears this take's frame folder so leftover frames from an earlier run of the same name
        // aren't mixed in.
        frames = File(folder, "$name-frames").apply { deleteRecursively(); mkdirs() }
        frameTimes.clear()
        lines.clear()
        lineEnds = 0L
        music = ByteArrayOutputStream()
        musicFrames = 0L
        c.player.setTap { block, count ->
            // Capture the mix as 16-bit little-endian PCM while the take is rolling
            if (recording) {
                for (sample in block) {
                    // Clamps to [-1, 1] so loud peaks saturate instead of wrapping, then scales to
                    // 16-bit; 0.5f becomes 16383. The low byte is written first, then the high
                    // byte, and two's complement keeps negatives correct.
                    val v = (sample.coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt()
                    music.write(v and 0xff)
                    music.write((v shr 8) and 0xff)
                }
                // This counts frames as reported by the player, not bytes written.
                musicFrames += count
            }
        }

        // Roll a few frames first so the video never opens on an empty window
        repeat(25) {
            frame()
            delay(20)
        }
        startedAt = System.nanoTime()
        recording = true
        try {
            hold(600)
            script()
            awaitLine()
            hold(900)
        } finally {
            recording = false
            // Waits for every pending frame encode to finish, so assembly sees the complete set of
            // frames.
            while (encoding.get() > 0) delay(20)
            c.player.pause()
            c.player.setTap(null)
        }
        // Assembly runs only after a take finishes without an exception, and it runs on the IO
        // dispatcher to keep file work off the rendering thread.
        withContext(Dispatchers.IO) { assemble(name) }
    }

    /** Restore a known playback state so every take starts clean, with the
     *  tab scrolled back to the top. */
    private suspend fun reset() {
        // Reads c once so every reset step applies to the same object.
        val s = c
        // The repair take leaves the Fix view open; close it first
        if (state.mode == Mode.Fix) state.switchTo(Mode.Play)
        s.player.pause()
        s.clearLoop()
        s.player.rate = 1f
        s.player.semitones = 0
        s.player.muted = emptySet()
        s.player.soloed = null
        s.stemIds.forEach { s.player.setVolume(it, 1f) }
        if (s.preferOriginal) s.switchAudio(false)
        s.trickySuggestion = null
        s.askingGotIt = false
        s.chords.fixingChord = null
        s.showingMix = false
        s.showingSpeeds = false
        s.showingSyncEditor = false
        s.showingTrainer = false
        s.showingTuner = false
        s.tab.cancelSync()
        s.chords.show(SongContentMode.Tab)
        state.panel = null
        state.stand = false
        state.showLibrary = true
        state.showShortcuts = false
        state.changingTab = false
        state.editingInfo = null
        state.addingSong?.close()
        Prefs.controlsCollapsed = false
        Prefs.metronome = false
        Prefs.countIn = false
        Prefs.trainerOn = false
        Prefs.listenThenPlay = false
        Prefs.simpleChords = true
        Prefs.chordLaneShown = true
        Prefs.tutorialStep = 1000

        // Removes both open and stored tricky sections.
        s.song.openTrickySections.forEach { s.deleteSection(it.id) }
        (s.song.trickySections ?: emptyList()).forEach { s.deleteSection(it.id) }

        // Drop any manual sync points, keeping the offset
        if (s.tab.timeMap.manualPoints.isNotEmpty()) {
            s.apply(TabTimeMap(emptyList(), s.tab.timeMap.offset), false)
        }

        // Go back to the original tab
        if (s.song.originalTabFileName != null) {
            s.revertTab()
            // Pauses after the revert before the tab is deselected and seeked.
            delay(1500)
        }

        s.tab.select(null)
        state.seek(0.0)
        s.tab.runScript("document.getElementById('viewport').scrollTop = 0")
        delay(600)
    }

    private fun frame(): Image = scene.render(System.nanoTime())
}
