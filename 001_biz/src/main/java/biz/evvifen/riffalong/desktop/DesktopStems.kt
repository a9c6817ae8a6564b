package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.audio.AudioDecoder
import biz.evvifen.riffalong.library.StemCodec

import java.io.File
import java.io.IOException

/**
 * The desktop stem codec, shelling out to ffmpeg. Stems are written as AAC
 * .m4a at 44.1 kHz stereo and read back as 32-bit float WAV.
 */
object DesktopStems : StemCodec {

    private const val STEM_BITRATE = "256k"

    override fun encode(
        wav: File,
        m4a: File,
    ) {
        ffmpeg(
            "-i",
            wav.path,
            "-ar",
            "44100",
            "-ac",
            "2",
            "-c:a",
            "aac",
            "-b:a",
            STEM_BITRATE,
            m4a.path,
        )
    }

    override fun decode(
        m4a: File,
        wav: File,
    ) {
        // Trim the decoded audio to the length the MP4 edit list gives, when
        // there is one.
        AudioDecoder.decode(m4a, wav, trimTrailingLatency = true)
    }

    override fun decodeRecording(
        audio: File,
        wav: File,
    ) {
        AudioDecoder.decode(audio, wav, trimTrailingLatency = false)
    }

    /** Runs ffmpeg with only errors logged, overwriting the output file. */
    private fun ffmpeg(vararg arguments: String) {
        val tool = AudioDecoder.tool("ffmpeg")
        // -y overwrites an existing output instead of stopping to ask.
        val process = ProcessBuilder(listOf(tool, "-v", "error", "-y") + arguments)
            .redirectErrorStream(true)
            .start()
        // The log is what names a failure, so we keep it.
        val log = process.inputStream.bufferedReader().readText()
        // The merged output is read to its end before waiting, so ffmpeg can't stall on a full
        // pipe. A nonzero exit throws with at most 200 characters of the log.
        if (process.waitFor() != 0) {
            throw IOException("Couldn't convert the audio: ${log.take(200)}")
        }
    }

    /** Names the app and platform that wrote a bundle. */
    val createdBy: String get() = "Riffalong for ${if (isMac) "Mac" else "Windows"} 1.0.0 (1)"
}
