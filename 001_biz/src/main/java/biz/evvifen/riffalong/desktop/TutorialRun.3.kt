package biz.evvifen.riffalong.desktop

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.geometry.Rect
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat

internal class TutorialRun(
    outDir: File,
) {
    var recording = false
    private var frames = File(outDir, "frames").apply { mkdirs() }
    private val frameTimes = ArrayList<Pair<File, Long>>()
    private var startedAt = 0L
    private val encoder = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
    private val encoding = AtomicInteger(0)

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

    var music = java.io.ByteArrayOutputStream()
    var musicFrames = 0L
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

    lateinit var scene: ImageComposeScene
    val voices = File(outDir, "voice").apply { mkdirs() }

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
            ProcessBuilder("/usr/bin/say", "-v", "Samantha", "-r", "178", "-o", out.path, text)
                .redirectErrorStream(true).start().waitFor()
        }
        return out
    }
    /** Seconds in a clip, measured rather than guessed. */
    private fun seconds(file: File): Double {
        val process = ProcessBuilder(
            "/opt/homebrew/bin/ffprobe", "-v", "error", "-show_entries", "format=duration",
            "-of", "csv=p=0", file.path,
        ).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText().trim()
        process.waitFor()
        // Falls back to 2 seconds when the output is not a number.
        return out.toDoubleOrNull() ?: 2.0
    }
    // Every spoken line: when it starts (ms into the recording) and its voice clip.
    // Each line begins only once the previous has been spoken.
    val lines = ArrayList<Pair<Long, File>>()
    var lineEnds = 0L
    suspend fun line(text: String) {
        awaitLine()
        val voice = withContext(Dispatchers.IO) { voiceFor(text) }
        val length = withContext(Dispatchers.IO) { seconds(voice) }
        setCaption(text)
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

    private val keySource = java.awt.Canvas()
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
}
