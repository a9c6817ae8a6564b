/*
 * Drives the desktop app through a list of scripted tutorials while rendering an offscreen
 * 1920x1080 Compose scene. run waits until a controller with tracks and practice bars exists,
 * opens the song Tutorial.swingLow picks, and resizes the window. It then feeds each screencast
 * frame into page, which the scene draws under a pointer dot, a caption, an optional keycap and a
 * title. Played one-shot audio is appended to music as 16-bit PCM only while recording is true.
 * Each entry in all is passed to record in list order, optionally filtered by a system property; a
 * failure is logged and the loop moves on, and the process halts once every entry has been tried.
 */
package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import biz.evvifen.riffalong.audio.OneShot
import biz.evvifen.riffalong.song.SongController
import biz.evvifen.riffalong.tutorial.Tutorial
import java.awt.Canvas
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import org.jetbrains.skia.Image

/**  Records the tutorial videos by driving the desktop app through one scripted scene after another. */
internal class TutorialRun(
    val state: DesktopState,
    private val folder: File,
) {
    /**
     * Latest screencast frame; while it is null the scene's Canvas returns early and draws neither
     * the page nor the pointer.
     */
    private var page: ImageBitmap? by mutableStateOf(null)
    /**
     * Pointer position in scene pixels, drawn as a ringed dot over the page.
     */
    private var pointer by mutableStateOf(Offset(900f, 500f))
    private var pressed by mutableStateOf(false)
    private var caption by mutableStateOf("")
    private var title by mutableStateOf("")
    /**
     * When non-null, this text is shown in a rounded box at the top right of the scene.
     */
    internal var keycap: String? by mutableStateOf(null)

    /**
     * Assigned in run only after the screencast has started, so reading it earlier throws.
     */
    lateinit var scene: ImageComposeScene

    /**
     * Gates the OneShot tap below; it is set back to false when a tutorial fails so a broken take
     * stops collecting audio.
     */
    private var recording = false
    private var frames = File("")
    private val frameTimes = ArrayList<Pair<File, Long>>()
    private var startedAt = 0L
    private val encoder = Executors.newFixedThreadPool(3)
    private val encoding = AtomicInteger()

    /**  The song's audio as it plays. */
    private var music = ByteArrayOutputStream()
    /**
     * Counts mono samples written, so the byte size of music is twice this number.
     */
    private var musicFrames = 0L

    /**  What was said and when. */
    private val lines = ArrayList<Pair<Long, File>>()
    private var lineEnds = 0L

    /**
     * Temporary folder for voice clips, created as soon as the object is built.
     */
    private val voices = File(System.getProperty("java.io.tmpdir"), "riffalong-tutorial-voice")
        .apply { mkdirs() }

    private val keySource = Canvas()

    /**  Every tutorial as file name, heading and the script that plays it. */
    private val all = listOf<Triple<String, String, suspend TutorialRun.() -> Unit>>(
        Triple("01-playing-and-moving-around", "Playing and moving around") { playingAndMovingAround() },
        Triple("02-your-part-and-the-mix", "Your part and the mix") { yourPartAndTheMix() },
        Triple("03-speed-pitch-and-tuning", "Speed, pitch and the tuner") { speedPitchAndTuning() },
        Triple("04-looping-bars", "Looping bars") { loopingBars() },
        Triple("05-speed-trainer", "The speed trainer") { speedTrainer() },
        Triple("06-tricky-spots-and-practice", "Tricky spots and practice") { trickySpotsAndPractice() },
        Triple("07-sections-and-tracks", "Sections and tracks") { sectionsAndTracks() },
        Triple("08-clicks", "Metronome and count in") { clicks() },
        Triple("09-sync-click-the-note", "Sync: click the note you hear") { syncClickTheNote() },
        Triple("10-line-up-on-the-waveform", "Line up on the waveform") { lineUpOnTheWaveform() },
        Triple("11-fixing-notes", "Fixing notes") { fixingNotes() },
        Triple("12-chords", "Chords") { chords() },
        Triple("13-full-screen-and-sizes", "Full screen and sizes") { fullScreenAndSizes() },
        Triple("14-songs-and-tabs", "Songs and tabs") { songsAndTabs() },
        Triple("15-the-tour", "The tour") { tour() },
        Triple("16-adding-a-song", "Adding a song") { addingASong() },
        Triple("17-account-and-pro", "Your account and Riffalong Pro") { accountAndPro() },
        Triple("18-words", "Words") { words() },
        Triple("19-youtube-songs", "YouTube songs") { youtubeSongs() },
        Triple("20-song-files", "Song files") { songFiles() },
    )

    /**
     * Throws if there is no controller yet, which is why run polls for one before reading it.
     */
    internal val c: SongController get() = state.controller!!

    suspend fun run() {
        folder.mkdirs()
        // Polls every 100 ms until a song is loaded with at least one track and one practice bar.
        while (state.controller == null || c.tab.tracks.isEmpty() || c.practice.bars.isEmpty()) {
            delay(100)
        }
        // If no song is picked, nothing is opened and the second wait only checks for tracks and
        // bars.
        val swing = Tutorial.swingLow(state.app.library.songs.value)
        if (swing != null) state.open(swing.id)
        delay(1500)
        // The controller can still belong to the previous song right after open, so this also
        // waits for the song id to match.
        while (state.controller == null || (swing != null && c.song.id != swing.id) ||
            c.tab.tracks.isEmpty() || c.practice.bars.isEmpty()
        ) {
            delay(100)
        }
        val window = state.window!!
        val insets = window.insets
        // The insets are added so the window's content area is exactly 1440x740.
        window.setSize(1440 + insets.left + insets.right, 740 + insets.top + insets.bottom)
        window.toBack()
        delay(1500)
        // Each screencast frame becomes the page drawn under the overlay.
        c.tab.view.startScreencast { bytes ->
            page = Image.makeFromEncoded(bytes).toComposeImageBitmap()
        }
        delay(800)
        // At density 4/3 the 1920x1080 pixel scene is 1440x810 dp.
        scene = ImageComposeScene(1920, 1080, Density(1.3333334f)) {
            BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFF0E1116))) {
                val narrow = maxWidth < maxHeight
                androidx.compose.foundation.Canvas(Modifier.fillMaxSize()) {
                    // The page is stretched to the full canvas, whatever the size of the
                    // screencast frame.
                    drawImage(
                        image = page ?: return@Canvas,
                        dstSize = IntSize(size.width.toInt(), size.height.toInt()),
                        filterQuality = FilterQuality.High,
                    )
                    // A 26 dp radius comes to about 34.7 scene pixels at this density.
                    val dot = 26.dp.toPx()
                    drawCircle(Color(0xCCE8A33A), dot, pointer)
                    drawCircle(Color(0xFF1B1B1F), dot, pointer, style = Stroke(width = 2.dp.toPx()))
                }
                // The caption is cut to three lines with an ellipsis.
                Text(
                    caption,
                    fontSize = 42.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 50.sp,
                    color = Color(0xFFF4F6F8),
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    // Shadowed so it stays legible over a busy page.
                    style = TextStyle(
                        shadow = Shadow(
                            color = Color.Black.copy(alpha = 0.8f),
                            offset = Offset(0f, 2f),
                            blurRadius = 12f,
                        ),
                    ),
                    modifier = if (narrow) {
                        Modifier.align(Alignment.TopCenter).fillMaxWidth().padding(24.dp)
                    } else {
                        Modifier.align(Alignment.BottomStart).fillMaxWidth(0.7f).padding(40.dp)
                    },
                )
                // What to press now, shown in the corner when the next action is a key press.
                keycap?.let { key ->
                    Box(
                        Modifier
                            .align(Alignment.TopEnd)
                            .padding(32.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color(0xEE1B1F26))
                            .padding(horizontal = 22.dp, vertical = 10.dp),
                    ) {
                        Text(key, fontSize = 54.sp, fontWeight = FontWeight.Bold, color = Color(0xFFF4F6F8))
                    }
                }
                // The title is drawn last, so it sits above the page and caption in the top-left
                // corner.
                Text(
                    title,
                    fontSize = 26.sp,
                    color = Color(0xFF8AB4F8),
                    maxLines = 1,
                    modifier = Modifier.padding(40.dp),
                )
            }
        }
        // Played audio is kept as 16-bit mono PCM while a tutorial records.
        OneShot.tap = { mono ->
            if (recording) {
                for (sample in mono) {
                    // Samples are clamped to [-1, 1] and scaled to 16 bits; for example 0.5
                    // becomes 16383, and -1 becomes -32767, whose two's-complement bytes are
                    // written below.
                    val value = (sample.coerceIn(-1f, 1f) * 32767f).toInt()
                    // Low byte first, then high byte, giving little-endian samples.
                    music.write(value and 0xff)
                    music.write((value shr 8) and 0xff)
                }
                musicFrames += mono.size
            }
        }
        // A comma-separated list of tutorial names; for example "04-looping-bars,08-clicks" runs
        // just those two, and if the property is unset every entry runs.
        val only = System.getProperty("riffalong.only")?.split(',')
        for ((name, heading, script) in all) {
            if (only != null && name !in only) continue
            println("TUTORIAL $name")
            // One failing tutorial does not stop the others: its exception type, message and first
            // eight stack frames are printed instead.
            runCatching { record(name, heading, script) }.onFailure {
                println("TUTORIAL FAILED $name ${it.javaClass.simpleName}: ${it.message}")
                it.stackTrace.take(8).forEach { line -> println("    at $line") }
                recording = false
            }
        }
        println("TUTORIALS DONE")
        // Stops the pool from accepting new encoding tasks.
        encoder.shutdown()
        // halt ends the JVM at once with status 0, without running shutdown hooks.
        Runtime.getRuntime().halt(0)
    }
}
