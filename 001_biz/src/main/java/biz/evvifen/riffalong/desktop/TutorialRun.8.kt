package biz.evvifen.riffalong.desktop

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.deleteRecursively
import kotlin.math.max

private class TutorialRun {
    private val folder = File(System.getProperty("user.home"), "Desktop")

    private var frames = File(folder, ".riff-tutorial")

    private val frameTimes = ArrayList<Pair<File, Long>>()

    private val encoding = AtomicInteger()

    private var music = ByteArrayOutputStream()

    private var musicFrames = 0L

    private val lines = ArrayList<Pair<Long, File>>()

    @Composable
    private fun PointerOverlay() { Canvas(modifier = Modifier.fillMaxSize()) { pointerOverlayDraw() }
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
            writer.println("duration " + String.format("%.4f", (next - at) / 1e9))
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
        val command = listOf("/opt/homebrew/bin/ffmpeg", "-y", "-loglevel", "error") + inputs +listOf( "-filter_complex", filter.toString(), "-map", "0:v", "-map", 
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
        setPage(org.jetbrains.skia.Image.makeFromEncoded(bytes).toComposeImageBitmap())
    }
}
