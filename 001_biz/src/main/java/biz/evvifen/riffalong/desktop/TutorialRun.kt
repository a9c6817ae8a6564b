package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.evvifen.riffalong.Prefs
import biz.evvifen.riffalong.audio.AudioDecoder
import biz.evvifen.riffalong.audio.OneShot
import biz.evvifen.riffalong.chords.SongContentMode
import biz.evvifen.riffalong.core.TabTimeMap
import biz.evvifen.riffalong.practice.openTrickySections
import biz.evvifen.riffalong.pro.ProStore
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.theme.theme
import biz.evvifen.riffalong.tutorial.Tutorial
import java.awt.event.KeyEvent
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image

/**  Records the tutorial videos by driving the desktop app through one scripted scene after another. */
@OptIn(ExperimentalComposeUiApi::class)
internal class TutorialRun(
    val state: DesktopState,
    private val folder: File,
) {
    /**
     * Backed by Compose state so that a change shows up the next time the scene renders.
     */
    private var page: ImageBitmap? by mutableStateOf(null)
    private var pointer by mutableStateOf(Offset(900f, 500f))
    private var pressed by mutableStateOf(false)
    private var caption by mutableStateOf("")
    private var title by mutableStateOf("")
    /**
     * When null, the keycap box is not drawn at all.
     */
    internal var keycap: String? by mutableStateOf(null)

    // Scene the recorded frames are rendered from
    lateinit var scene: ImageComposeScene

    private var recording = false

    // Folder receiving the current take's frames
    private var frames: File = folder
    private val frameTimes = ArrayList<Pair<File, Long>>()
    private var startedAt = 0L
    private val encoder = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
    // Number of frames still being encoded
    private val encoding = AtomicInteger()

    /**  The song's audio as it plays. */
    private var music = ByteArrayOutputStream()
    /**
     * Starts at zero and only grows while recording.
     */
    private var musicFrames = 0L

    /**  What was said and when. */
    // Every spoken line: when it starts (ms into the recording) and its voice clip.
    // Each line begins only once the previous has been spoken.
    private val lines = ArrayList<Pair<Long, File>>()
    private var lineEnds = 0L

    /**
     * Created as soon as the run is constructed, under the system temp directory.
     */
    private val voices = File(System.getProperty("java.io.tmpdir"), "riffalong-tutorial-voice")
        .apply { mkdirs() }

    private val keySource = java.awt.Canvas()

    /**  Every tutorial as file name, heading and the script that plays it. */
    private val tutorials = listOf<Triple<String, String, suspend TutorialRun.() -> Unit>>(
        Triple("01-playing-and-moving-around", "Playing and moving around") { playingAndMovingAroundTour() },
        Triple("02-your-part-and-the-mix", "Your part and the mix") { yourPartAndMixTour() },
        Triple("03-speed-pitch-and-tuning", "Speed, pitch and the tuner") { speedPitchAndTunerTour() },
        Triple("04-looping-bars", "Looping bars") { playLoopSteps() },
        Triple("05-speed-trainer", "The speed trainer") { playSpeedSteps() },
        Triple("06-tricky-spots-and-practice", "Tricky spots and practice") { trickySpotsAndPracticeTour() },
        Triple("07-sections-and-tracks", "Sections and tracks") { sectionsAndTracksTour() },
        Triple("08-clicks", "Metronome and count in") { clicksTour() },
        Triple("09-sync-click-the-note", "Sync: click the note you hear") { syncLesson() },
        Triple("10-line-up-on-the-waveform", "Line up on the waveform") { lineUpOnWaveformTour() },
        // 11-fixing-notes and 16-adding-a-song have no script.
        Triple("12-chords", "Chords") { chordsTour() },
        Triple("13-full-screen-and-sizes", "Full screen and sizes") { showFullScreenTutorial() },
        Triple("14-songs-and-tabs", "Songs and tabs") { songsAndTabsTour() },
        Triple("15-the-tour", "The tour") { coachTour() },
        Triple("17-account-and-pro", "Your account and Riffalong Pro") { accountAndProTour() },
        Triple("18-words", "Words") { wordsTour() },
        Triple("19-youtube-songs", "YouTube songs") { youTubeSongsTour() },
        Triple("20-song-files", "Song files") { songFileTour() },
    )

    /**
     * Throws while no controller exists, so it is only usable after run has waited for one.
     */
    internal val c: SongController get() = state.controller!!

    suspend fun run() {
        folder.mkdirs()
        // Waits for a loaded song with tracks and bars before another song is opened.
        while (state.controller == null || c.tab.tracks.isEmpty() || c.practice.bars.isEmpty()) {
            delay(100)
        }
        val swing = Tutorial.swingLow(state.app.library.songs.value)
        if (swing != null) state.open(swing.id)
        delay(1500)
        // Waits until the controller holds the opened song and its tracks and bars are loaded.
        while (state.controller == null || (swing != null && c.song.id != swing.id) ||
            c.tab.tracks.isEmpty() || c.practice.bars.isEmpty()
        ) {
            delay(100)
        }
        val window = state.window!!
        val insets = window.insets
        // The insets are added so that the content area, not the outer frame, measures 1440x740.
        window.setSize(1440 + insets.left + insets.right, 740 + insets.top + insets.bottom)
        window.toBack()
        delay(1500)
        // Each screencast frame becomes the page drawn in the score's place.
        c.tab.view.startScreencast { bytes -> decodePage(bytes) }
        delay(800)
        // At density 4/3 the 1920x1080 pixel scene measures 1440x810 dp: the 1440x740 app and the
        // 70 dp caption bar under it.
        scene = ImageComposeScene(1920, 1080, Density(1.3333334f)) { runRoot() }
        // Played one-shot sounds go into the recording beside the song's audio.
        OneShot.tap = { mono -> playMono(mono) }
        // A comma-separated list of tutorial file names. Only exact matches run, and when the
        // property is unset every tutorial runs.
        val only = System.getProperty("riffalong.only")?.split(',')
        for ((name, heading, script) in tutorials) {
            if (only != null && name !in only) continue
            println("TUTORIAL $name")
            // A failing tutorial is logged and skipped so the rest still run. Clearing recording
            // stops the tap from appending audio.
            runCatching { record(name, heading, script) }.onFailure {
                println("TUTORIAL FAILED $name ${it.javaClass.simpleName}: ${it.message}")
                it.stackTrace.take(8).forEach { line -> println("    at $line") }
                recording = false
            }
        }
        println("TUTORIALS DONE")
        encoder.shutdown()
        // Ends the process at once without running shutdown hooks or waiting for encoder tasks.
        Runtime.getRuntime().halt(0)
    }

    private suspend fun record(name: String, heading: String, script: suspend TutorialRun.() -> Unit) {
        reset()
        pointer = Offset(900f, 460f)
        title = heading
        caption = ""
        keycap = null
        // Clears this take's frame folder so leftover frames from an earlier run of the same name
        // aren't mixed in.
        frames = File(folder, "$name-frames").apply { deleteRecursively(); mkdirs() }
        frameTimes.clear()
        lines.clear()
        lineEnds = 0L
        music = ByteArrayOutputStream()
        musicFrames = 0L
        // Capture the mix as 16-bit stereo PCM while the take is rolling
        c.player.tap = { block, count -> recordBlock(block, count) }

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
            c.player.tap = null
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
        s.player.setRate(1f)
        s.player.setSemitones(0)
        s.player.setMuted(emptySet())
        s.player.setSoloed(null)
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
        // A take that failed with the paywall up (the Pro one) would leave it to swallow the next click.
        ProStore.paywall.value = null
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

    private fun capture() {
        // When not recording, frame() is still called but its image is discarded.
        if (!recording) { frame(); return }
        val t = System.nanoTime()
        val image = frame()
        // Zero-padded index taken from the frame count, so file names sort in capture order.
        val file = File(frames, "%06d.jpg".format(frameTimes.size))
        frameTimes += file to t
        encoding.incrementAndGet()
        encoder.execute {
            try { file.writeBytes(image.encodeToData(EncodedImageFormat.JPEG, 92)!!.bytes) }
            catch (e: Throwable) {}
            // Runs even when encoding or writing fails, so the count of pending writes always
            // returns to zero.
            encoding.decrementAndGet()
        }
    }
    suspend fun hold(ms: Long) {
        val until = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < until) {
            val t = System.currentTimeMillis()
            capture()
            // Aims for one capture every 40 ms (25 per second) minus the time capture took,
            // waiting at least 1 ms.
            delay((40 - (System.currentTimeMillis() - t)).coerceAtLeast(1))
        }
    }

    private fun addSound(block: FloatArray, count: Int, lift: Boolean = false) {
        if (!recording) return
        // Position the recording clock has reached, in frames at 44100 Hz; 0.5 s after start gives
        // 22050.
        val due = (System.nanoTime() - startedAt) / 1e9 * 44100
        // First audio or a resync gap: write the silence up to it.
        if (due - musicFrames > count * 2) {
            val gap = (due - musicFrames).toLong()
            // Each frame is two 16-bit channels, so 4 bytes; a 22050-frame gap writes 88200 zero
            // bytes.
            music.write(ByteArray((gap * 4).toInt()))
            musicFrames += gap
        }
        val bytes = java.nio.ByteBuffer.allocate(count * 4).order(java.nio.ByteOrder.LITTLE_ENDIAN)
        val gain = if (lift) 1.3f else 1f
        // The block holds count interleaved stereo frames, so count * 2 samples; each is clamped
        // to [-1, 1] before scaling, so the 1.3 lift cannot overflow a short.
        for (i in 0 until count * 2) bytes.putShort((block[i] * gain).coerceIn(-1f, 1f).times(32767).toInt().toShort())
        music.write(bytes.array())
        musicFrames += count
    }

    /**
     * Generate the line's speech once, cached by a hash of its text.
     */
    private fun voiceFor(text: String): File {
        val digest = java.security.MessageDigest.getInstance("MD5").digest(text.toByteArray())
        // Hex of the digest; identical text reuses the existing file, so say runs only for new
        // text.
        val name = digest.joinToString("") { b -> "%02x".format(b) }
        val out = File(voices, "$name.aiff")
        if (!out.exists()) {
            ProcessBuilder(AudioDecoder.tool("say"), "-v", "Samantha", "-r", "178", "-o", out.path, text)
                .redirectErrorStream(true).start().waitFor()
        }
        return out
    }
    /** Seconds in a clip, measured rather than guessed. */
    private fun seconds(file: File): Double {
        val process = ProcessBuilder(
            AudioDecoder.tool("ffprobe"), "-v", "error", "-show_entries", "format=duration",
            "-of", "csv=p=0", file.path,
        ).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText().trim()
        process.waitFor()
        // Falls back to 2 seconds when the output is not a number.
        return out.toDoubleOrNull() ?: 2.0
    }
    suspend fun line(text: String) {
        awaitLine()
        val voice = withContext(Dispatchers.IO) { voiceFor(text) }
        val length = withContext(Dispatchers.IO) { seconds(voice) }
        caption = text
        // Start is in ms since recording start, while lineEnds below is wall-clock ms.
        lines += ((System.nanoTime() - startedAt) / 1_000_000) to voice
        lineEnds = System.currentTimeMillis() + (length * 1000).toLong()
    }
    suspend fun awaitLine() {
        val remaining = lineEnds - System.currentTimeMillis()
        if (remaining > 0) hold(remaining)
    }
    suspend fun say(text: String) {
        line(text)
        awaitLine()
        hold(250)
    }
    /**
     * The rectangle a named tutorial point resolves to, or null.
     */
    fun at(name: String): Rect? = Probe.at[name]

    private fun sendKey(id: Int, code: Int, char: Char, mods: Int = 0) {
        // Build an AWT event and convert it with Compose's desktop converter, looked up by name.
        val event = java.awt.event.KeyEvent(
            keySource, id, System.currentTimeMillis(), mods, code, char
        )
        val cls = Class.forName("androidx.compose.ui.input.key.KeyEvent_desktopKt")
        val compose = cls.getMethod("toComposeEvent", java.awt.event.KeyEvent::class.java)
            .invoke(null, event)
        scene.sendKeyEvent(androidx.compose.ui.input.key.KeyEvent(compose!!))
    }

    suspend fun typeText(text: String) {
        for (ch in text) {
            val keyCode = KeyEvent.getExtendedKeyCodeForChar(ch.code)
            sendKey(KeyEvent.KEY_PRESSED, keyCode, ch)
            // AWT key-typed events carry the character and report an undefined key code, so 0 is
            // passed here while the pressed and released events carry the real code.
            sendKey(KeyEvent.KEY_TYPED, 0, ch)
            sendKey(KeyEvent.KEY_RELEASED, keyCode, ch)
            hold(55)
        }
    }

    internal suspend fun keyDown(keyCode: Int, modifiers: Int = 0) {
        sendKey(KeyEvent.KEY_PRESSED, keyCode, KeyEvent.CHAR_UNDEFINED, modifiers)
        sendKey(KeyEvent.KEY_RELEASED, keyCode, KeyEvent.CHAR_UNDEFINED, modifiers)
        hold(120)
    }

    suspend fun clearText() {
        // Select-all uses Meta on macOS and Ctrl elsewhere. Backspace then deletes the selection.
        keyDown(KeyEvent.VK_A, if (isMac) KeyEvent.META_DOWN_MASK else KeyEvent.CTRL_DOWN_MASK)
        keyDown(KeyEvent.VK_BACK_SPACE)
    }

    suspend fun moveTo(x: Float, y: Float, ms: Long = 450) {
        val fromX = pointer.x
        val fromY = pointer.y
        val start = System.currentTimeMillis()
        while (true) {
            // Elapsed time is clamped to 0..1. For example, at t = 0.25 the eased value is
            // 0.15625.
            val t = ((System.currentTimeMillis() - start).toFloat() / ms).coerceIn(0f, 1f)
            // Smoothstep easing so the pointer accelerates and slows down.
            val eased = t * t * (3 - 2 * t)
            pointer = Offset(fromX + (x - fromX) * eased, fromY + (y - fromY) * eased)
            scene.sendPointerEvent(PointerEventType.Move, pointer)
            capture()
            // The loop stops only after the frame at t = 1 is sent and captured, so the pointer
            // always ends exactly on the target.
            if (t >= 1f) break
            delay(20)
        }
    }

    suspend fun moveTo(name: String) {
        // Throws IllegalStateException when the name is not found.
        val centre = checkNotNull(at(name)) { "$name is not on screen" }.center
        moveTo(centre.x, centre.y)
    }

    suspend fun click(name: String) {
        moveTo(name)
        press()
    }

    suspend fun press() {
        pressed = true
        scene.sendPointerEvent(PointerEventType.Press, pointer, button = PointerButton.Primary)
        hold(90)
        scene.sendPointerEvent(PointerEventType.Release, pointer, button = PointerButton.Primary)
        pressed = false
        hold(220)
    }

    suspend fun rightClick(name: String) {
        moveTo(name)
        pressed = true
        scene.sendPointerEvent(PointerEventType.Press, pointer, buttons = PointerButtons(isSecondaryPressed = true), button = PointerButton.Secondary)
        hold(90)
        // The release reports no buttons held, so the secondary button does not look stuck.
        scene.sendPointerEvent(PointerEventType.Release, pointer, buttons = PointerButtons(), button = PointerButton.Secondary)
        pressed = false
        hold(250)
    }

  // Presses the primary button at the start point, moves to the end point while held, then releases.
  suspend fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float, ms: Long = 900L) {
    moveTo(fromX, fromY)
    pressed = true
    scene.sendPointerEvent(PointerEventType.Press, pointer, button = PointerButton.Primary)
    hold(120)
    moveTo(toX, toY, ms)
    hold(120)
    scene.sendPointerEvent(PointerEventType.Release, pointer, button = PointerButton.Primary)
    pressed = false
    hold(250)
  }

  // Scrolls by the given amount in eight equal steps, optionally with the modifier key held.
  suspend fun wheel(x: Float, y: Float, by: Float, mod: Boolean = false) {
    moveTo(x, y, 300)
    // Each event carries one eighth of the total, so by = 240 sends eight scrolls of 30.
    repeat(8) {
      scene.sendPointerEvent(
        PointerEventType.Scroll,
        pointer,
        scrollDelta = Offset(0f, by / 8),
        keyboardModifiers = PointerKeyboardModifiers(mod)
      )
      hold(40)
    }
  }

  internal suspend fun key(label: String, key: String, mod: Boolean = false, shift: Boolean = false, alt: Boolean = false) {
    keycap = label
    // Commands take priority: the editor receives the key only when no command handled it and the
    // mode is Fix.
    if (!state.command(key, mod, shift, alt) && state.mode == Mode.Fix) {
      state.editor.key(key, mod, shift, alt)
    }

    // The keycap label stays set for 650 ms, then clears.
    hold(650)
    keycap = null
  }

  // Asks the score view where the first beat of the bar sits and maps that page point onto the scene.
  private suspend fun barPoint(bar: Int): Offset {
    val view = c.tab.view
    // The script returns null when no bar has this index, and reports the bar's first beat x with
    // the bar's vertical middle.
    val body: String? = view.evaluate(
      """
            (function () {
              const look = window.RiffalongAlphaTab.renderer.boundsLookup;
              const rect = document.getElementById('alphaTab').getBoundingClientRect();
              for (const system of look.staffSystems) for (const master of system.bars) {
                if (master.index !== $bar) continue;
                const beat = master.bars[0].beats[0];
                return (rect.left + beat.onNotesX) + ',' + (rect.top + master.visualBounds.y + master.visualBounds.h / 2);
              }
              return null;
            })()
            """.trimIndent()
    )
    // A JS null arrives as the text "null", which counts as no answer.
    val parts: List<String> = body?.takeIf { it != "null" }?.trim('"')?.split(',')
      ?: throw IllegalStateException("bar $bar isn't laid out")
    val score: Rect = at("score") ?: throw IllegalStateException("no score on screen")
    // 1.3333334 is the scale between page pixels and scene pixels.
    return Offset(score.left + parts[0].toFloat() * 1.3333334f, score.top + parts[1].toFloat() * 1.3333334f)
  }

  /**
   * Inverse of the scale in barPoint: with score.left = 100, a scene x of 233.33 gives page x 100.
   * Throws if no score is on screen.
   */
  private fun pagePoint(p: Offset): Offset {
    val score: Rect = at("score")!!
    return Offset((p.x - score.left) / 1.3333334f, (p.y - score.top) / 1.3333334f)
  }

    // --- score-lane gestures (global coords, mapped to the TAB's local frame) ---

    /** Clicks [clicks] times at problem bar [bar]. */
    suspend fun clickBar(bar: Int, clicks: Int = 1) {
        val p = barPoint(bar)
        moveTo(p.x, p.y)                                    // hover the bar
        val pt = pagePoint(p)
        val view = c.tab.view
        pressed = true                                      // held while the press lands
        // Runs off the caller's dispatcher, and the press stays shown until it returns.
        withContext(Dispatchers.IO) { sendClicks(view, pt.packedValue, clicks) }
        hold(90)                                            // brief held press
        pressed = false
        hold(220)
    }

    /**
     * Click-and-drag from problem bar [from] to [to], moving the pointer through
     * intermediate points between the two bars.
     */
    suspend fun dragBars(from: Int, to: Int) {
        val a = barPoint(from)
        val b = barPoint(to)
        moveTo(a.x, a.y)                                    // hover the start
        // The view is read once, before switching to IO, so every drag call targets the same view.
        val view = c.tab.view
        val start = pagePoint(a)
        pressed = true                                      // press + hold while dragging
        withContext(Dispatchers.IO) { DragBarsStart(view, start.packedValue).run() }
        val steps = 18
        for (i in 1..steps) {
            // Step i moves i/18 of the way, so i = 9 is the midpoint and i = 18 lands exactly on
            // b.
            val fx = a.x + (b.x - a.x) * i / steps
            val fy = a.y + (b.y - a.y) * i / steps
            pointer = Offset(fx, fy)                        // cursor follows the drag
            val q = pagePoint(pointer)
            withContext(Dispatchers.IO) { DragBarsMove(view, q.packedValue).run() }
            hold(45)                                        // linger on each intermediate point
        }
        // The pointer already sits on b after the last step, so the drag ends where it was last
        // shown.
        val end = pagePoint(b)
        withContext(Dispatchers.IO) { DragBarsEnd(view, end.packedValue).run() }
        pressed = false                                     // release as the drag lands
        hold(300)
    }

    /** Audio time for [time], from the tab's time map. */
    fun audio(time: Double): Double = c.tab.timeMap.audioTime(time)

    // Start of the given bar in audio time, never before zero.
    fun barStart(bar: Int): Double =
        audio(c.practice.bars.first { it.bar == bar }.start).coerceAtLeast(0.0)

    /**
     * Fixed-height strip with title and caption, plus a keycap when one is set.
     */
    @Composable
    private fun CaptionBar() {
        Row(
            Modifier.fillMaxWidth().height(70.dp).background(Color(0xFF0A0C1A)).padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives the text all width the keycap leaves, so the keycap keeps its
            // natural size at the right end. With no keycap, the text spans the whole row.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(title, style = Type.small.copy(color = theme.mark, fontWeight = FontWeight.SemiBold))
                // Capped at two lines so a long caption stays inside the fixed 70dp bar.
                Text(caption, maxLines = 2, style = Type.title.copy(fontSize = 17.sp, fontWeight = FontWeight.Medium))
            }
            // The key to press, held against the dark bar like a keycap.
            keycap?.let { key ->
                Text(key, style = Type.title.copy(fontSize = 18.sp),
                    modifier = Modifier.background(theme.raised, RoundedCornerShape(8.dp))
                        .border(1.dp, theme.mark, RoundedCornerShape(8.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp))
            }
        }
    }

    @Composable
    private fun PointerOverlay() { Canvas(modifier = Modifier.fillMaxSize()) { drawPointer(pointer) }
    }

    private fun assemble(name: String) {
        // Blocks until every pending frame encode has finished, so the list below only names
        // complete files.
        while (encoding.get() > 0) Thread.sleep(20)
        val list = File(frames, "list.txt")
        list.printWriter().use { writer -> for ((i, entry) in frameTimes.withIndex()) {
            val (file, at) = entry
            // Times are nanoseconds; the last frame has no successor and gets 40 ms.
            val next = frameTimes.getOrNull(i + 1)?.second ?: (at + 40_000_000L)
            writer.println("file '" + file.name + "'")
            writer.println("duration " + String.format(java.util.Locale.ROOT, "%.4f", (next - at) / 1e9))
        } 
            // The concat demuxer uses the last duration only if that file is listed again.
            frameTimes.lastOrNull()?.let { writer.println("file '" + it.first.name + "'") }
        }
        val soundLength = musicFrames
        val wav = File(frames, "music.wav")
        FileOutputStream(wav).use { output -> val data = synchronized(music) { music.toByteArray() }
            // 16-bit stereo PCM at 44100 Hz: block align 2 × 2 = 4 bytes, byte rate 44100 × 4 =
            // 176400.
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            header.put("RIFF".toByteArray()).putInt(36 + data.size)
            header.put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
                  .putShort(2).putInt(44100).putInt(44100 * 4).putShort(4).putShort(16)
            header.put("data".toByteArray()).putInt(data.size)
            output.write(header.array())
            output.write(data)
        }
        val inputs = arrayListOf<String>()
        inputs.addAll(listOf("-f", "concat", "-safe", "0", "-i", list.path))
        inputs.addAll(listOf("-i", wav.path))
        for ((_, sample) in lines) inputs.addAll(listOf("-i", sample.path))
        val filter = StringBuilder()
        // Input 0 is the frame list and input 1 the music, so sample i is input i + 2; adelay
        // reads at as milliseconds, once per channel.
        lines.forEachIndexed { i, (at, _) -> filter.append("[" + (i + 2) + ":a]aresample=44100,aformat=" + "channel_layouts=stereo,adelay=" + at + "|" + at + "," + "volume=1.6[v" + i + "];")
        }
        val line = lines.indices.joinToString("") { "[v$it]" }

        filter.append(line + " amix=inputs=" + max(lines.size, 1) + ":normalize=0:dropout_transition=0[voice];")
        filter.append("[voice]asplit=2[voiceOut][voiceKey];")
        // The voice copy keys the compressor, so the music drops while anyone speaks.
        filter.append("[1:a]volume=0.8[song];" + "[song][voiceKey]sidechaincompress=threshold=0.02:ratio=9:attack=15:release=500[ducked];")
        filter.append("[ducked][voiceOut]amix=inputs=2:normalize=0:duration=longest[out]")
        val out = File(folder, "$name.mp4")
        val command = listOf(AudioDecoder.tool("ffmpeg"), "-y", "-loglevel", "error") + inputs +listOf( "-filter_complex", filter.toString(), "-map", "0:v", "-map", 
                    "[out]", "-vf", "fps=30,format=yuv420p", "-c:v", "libx264", "-preset", "medium", "-crf",
                    "21", "-c:a", "aac", "-b:a", "160k", "-movflags", "+faststart", out.path
        )
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val log = process.inputStream.reader().readText()
        val code = process.waitFor()

        // max(duration, 0.1) keeps the fps figure finite when the cut spans a single frame.
        val duration = (frameTimes.lastOrNull()?.let { (it.second - frameTimes.first().second) / 1e9 } ?: 0.0)
        println("TUTORIAL CUT $name ${String.format("%.0f", duration)} s, " + "${frameTimes.size} frames (${String.format("%.1f", frameTimes.size / max(duration, 0.1))} fps), " + "sound ${soundLength / 44100} s, ffmpeg $code ${log.take(400)}")
        // Frames are kept when ffmpeg fails, so the cut can be retried from them.
        if (code == 0) frames.deleteRecursively()
    }

    private suspend fun moveTo(name: String, fallback: Boolean)  { if (at(name) != null || !fallback) moveTo(name)
    }

    private fun decodePage(bytes: ByteArray) {
        page = org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap()
    }

    /** The tutorial screen: the app page in a fixed 1440x740 box with the caption bar below,
     *  and the pointer overlay on top. */
    @Composable
    private fun runLayout() {
        Column(
            modifier = Modifier.fillMaxSize().background(theme.ground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(modifier = Modifier.width(1440.dp).height(740.dp)) {
                // Falls back to a blank 1x1 page when there is no page yet.
                AppContent(state, page ?: ImageBitmap(1, 1))
            }
            CaptionBar()
        }
        // The pointer goes on last so it is drawn in front of everything else.
        PointerOverlay()
    }

    @Composable
    private fun runThemed() {
        DesktopTheme { runLayout() }
    }

    @Composable
    private fun runRoot() {
        // Everything composed below here, including the theme, reads LocalProbing as true.
        CompositionLocalProvider(
            LocalProbing provides true,
        ) { runThemed() }
    }

    /**
     * Three mono samples a, b, c become the six floats a, a, b, b, c, c, while the count passed on
     * stays 3.
     */
    private fun playMono(mono: FloatArray) {
        // Playback and recording lock the same object, so their addSound calls never run at the
        // same time.
        synchronized(music) {
            // Each mono sample is written to both stereo channels.
            addSound(FloatArray(mono.size * 2) { mono[it / 2] }, mono.size, true)
        }
    }

    private fun recordBlock(block: FloatArray, count: Int) {
        synchronized(music) {
            addSound(block, count)
        }
    }

    /**
     * A negative byte prints as two unsigned hex digits, so -1 gives "ff", and 10 gives "0a".
     */
    private fun hexByte(byte: Byte): CharSequence = "%02x".format(byte)

    private fun DrawScope.drawPointer(at: Offset) {
        // Drawn before the arrow so the arrow stays on top of the halo.
        if (pressed) {
            // Filled halo plus ring while the pointer is pressed.
            drawCircle(theme.mark.copy(alpha = 0.35f), 15.dp.toPx(), at)
            drawCircle(theme.mark, 15.dp.toPx(), at, style = Stroke(1.5.dp.toPx()))
        }
        // One dp in pixels, so the arrow scales with density: at density 2, u is 2 px and the 17
        // dp shaft is 34 px.
        val u = 1.dp.toPx()
        val arrow = Path().apply {
            // The path starts at the tip, so the tip sits exactly on the pointer position.
            moveTo(at.x, at.y); lineTo(at.x, at.y + 17 * u); lineTo(at.x + 4 * u, at.y + 13.5f * u); lineTo(at.x + 7 * u, at.y + 20 * u)
            lineTo(at.x + 10 * u, at.y + 18.6f * u); lineTo(at.x + 7.2f * u, at.y + 12.4f * u); lineTo(at.x + 12.3f * u, at.y + 12.4f * u); close()
        }
        // Black fill with a white outline, drawn twice.
        drawPath(arrow, Color.Black)
        drawPath(arrow, Color.White, style = Stroke(1.2f * u))
        drawPath(arrow, Color.Black.copy(alpha = 0.9f))
        drawPath(arrow, Color.White, style = Stroke(1.4f * u))
    }
}
