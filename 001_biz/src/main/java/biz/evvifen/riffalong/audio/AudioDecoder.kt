package biz.evvifen.riffalong.audio

import biz.evvifen.riffalong.library.Mp4EditList
import java.io.File
import java.io.IOException

/**
 * Decodes any audio file ffmpeg reads into the 44.1 kHz stereo 32-bit float WAV that [WavFile]
 * reads, shelling out to ffmpeg.
 */
object AudioDecoder {

    /**
     * Decodes [input] into [out]. With [trimTrailingLatency] an MP4 input is cut to the length
     * its edit list gives, dropping the encoder's padding after the last frame.
     */
    fun decode(input: File, out: File, trimTrailingLatency: Boolean) {
        // A missing or unreadable edit list, or a length of zero or less, leaves the audio untrimmed.
        val frames = if (trimTrailingLatency) runCatching { Mp4EditList.read(input)?.frames(44_100) }.getOrNull() else null
        val trim = if (frames == null || frames <= 0) emptyList() else listOf("-af", "atrim=end_sample=$frames")
        // Written beside the output first, so a failed decode never leaves a partial WAV in its place.
        val partial = File(out.parentFile, "${out.name}.partial.wav")
        val command = listOf(tool("ffmpeg"), "-v", "error", "-y", "-i", input.path, "-vn") + trim +
            listOf("-ar", "44100", "-ac", "2", "-c:a", "pcm_f32le", "-f", "wav", partial.path)
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        // The merged output is read to its end before waiting, so ffmpeg can't stall on a full pipe.
        val log = process.inputStream.bufferedReader().readText()
        if (process.waitFor() != 0 || !partial.isFile) {
            partial.delete()
            throw IOException("Couldn't decode ${input.name}: ${log.take(200)}")
        }
        out.delete()
        if (!partial.renameTo(out)) throw IOException("Couldn't save ${out.name}")
    }

    /**
     * The path of the command-line tool [name] (ffmpeg, ffprobe, and macOS's say and screencapture):
     * beside the app, then on the PATH, then in the usual install folders; the bare name when none
     * has it.
     */
    fun tool(name: String): String {
        val exe = if (System.getProperty("os.name").orEmpty().startsWith("Windows")) "$name.exe" else name
        val beside = listOfNotNull(System.getProperty("compose.application.resources.dir"), System.getProperty("riffalong.assets"))
        val path = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() }
        val usual = listOf("/opt/homebrew/bin", "/usr/local/bin", "/usr/bin", "/usr/sbin")
        return (beside + path + usual).map { File(it, exe) }.firstOrNull { it.canExecute() }?.path ?: exe
    }
}
