package biz.evvifen.riffalong.lyrics

import android.content.Context
import biz.evvifen.riffalong.audio.WavFile
import biz.evvifen.riffalong.audio.WavWriter
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Writes down the words sung in a vocals stem with PocketSphinx (`pocketsphinx_continuous`,
 * Debian's `pocketsphinx` package) and the speech models installed beside it (`pocketsphinx-en-us`).
 * Everything runs on this computer and the models come with their packages.
 */
object Transcriber {

    /** One recognised word; times are seconds from the start of the stem. */
    data class Word(
        val text: String,
        val start: Double,
        val end: Double,
        /** The recogniser's posterior probability for the word, 0 to 1. */
        val confidence: Double,
        /** True for the first word and for every word after a pause of [PAUSE] seconds or more. */
        val phraseStart: Boolean,
    )

    /** The recogniser or its model is missing, or the recogniser failed. */
    class Failure(message: String) : Exception(message)

    /**
     * Progress of a speech model download, 0 to 1. The models come with their packages, so
     * nothing is ever downloaded and this stays null.
     */
    val downloading: StateFlow<Double?> = MutableStateFlow<Double?>(null).asStateFlow()

    /** Whether the recogniser and at least one model are installed. Only looks at files, so it is cheap. */
    fun isSupported(ctx: Context): Boolean = tool() != null && models().isNotEmpty()

    /** The languages of the installed models, the system language's first. */
    suspend fun languages(ctx: Context): List<Locale> = withContext(Dispatchers.IO) {
        models().map { it.locale }
    }

    /**
     * The words sung in [file] (a 16-bit or float WAV at any rate), recognised with the model for
     * [locale]. When [filtered], swear words come back masked: their first letter, then asterisks.
     * Cancelling stops the recogniser.
     */
    suspend fun transcribe(ctx: Context, file: File, locale: Locale, filtered: Boolean): List<Word> =
        withContext(Dispatchers.IO) {
            val tool = tool() ?: throw Failure("PocketSphinx isn't installed (pocketsphinx_continuous)")
            val all = models()
            // An exact match wins; otherwise any model of the same language will do.
            val model = all.firstOrNull { it.locale == locale }
                ?: all.firstOrNull { it.locale.language == locale.language }
                ?: throw Failure("No speech model for ${locale.toLanguageTag()}")
            ctx.cacheDir.mkdirs()
            val speech = File.createTempFile("words", ".wav", ctx.cacheDir)
            val log = File.createTempFile("words", ".log", ctx.cacheDir)
            try {
                convert(file, speech)
                val output = run(listOf(
                    tool, "-infile", speech.path, "-time", "yes",
                    "-hmm", model.hmm.path, "-lm", model.lm.path, "-dict", model.dict.path,
                ), log)
                words(output, filtered)
            } finally {
                speech.delete()
                log.delete()
            }
        }

    /** A model folder: the acoustic model, the language model and the pronouncing dictionary. */
    private class Model(val locale: Locale, val hmm: File, val lm: File, val dict: File)

    private const val TOOL = "pocketsphinx_continuous"

    /** Where the packages put their model folders, one folder per language (`en-us`). */
    private val modelRoots = listOf("/usr/share/pocketsphinx/model", "/usr/local/share/pocketsphinx/model")

    /** The models take 16 kHz mono 16-bit audio and nothing else. */
    private const val RATE = 16000

    /** Steps of the resampling kernel table across its reach. */
    private const val TABLE = 4096

    /** Output samples converted at a time: ten seconds. */
    private const val BLOCK = RATE * 10

    /** Seconds of silence before a word that make it start a new phrase. */
    private const val PAUSE = 0.5

    /** The recogniser counts time in frames of 10 ms. */
    private const val FRAME = 0.01

    /** Masked when filtered; compound and possessive forms are masked through their parts. */
    private val swearWords = setOf(
        "fuck", "fucks", "fucked", "fucker", "fuckers", "fucking",
        "motherfucker", "motherfuckers", "motherfucking",
        "shit", "shits", "shitty", "bullshit",
        "bitch", "bitches", "cunt", "cunts", "asshole", "assholes",
    )

    /** The recogniser on the PATH, or in /usr/bin when the PATH doesn't name it. */
    private fun tool(): String? {
        val dirs = System.getenv("PATH").orEmpty().split(File.pathSeparator).filter { it.isNotEmpty() } + "/usr/bin"
        return dirs.map { File(it, TOOL) }.firstOrNull { it.canExecute() }?.path
    }

    /**
     * The complete model folders, sorted by name with the system language's first, so an
     * automatic run picks the likeliest one. A folder lacking any of its three parts is skipped.
     */
    private fun models(): List<Model> {
        val found = modelRoots.flatMap { File(it).listFiles()?.toList().orEmpty() }.sortedBy { it.name }
            .mapNotNull { dir ->
                val locale = Locale.forLanguageTag(dir.name)
                if (locale.language.isEmpty()) return@mapNotNull null
                val files = dir.listFiles()?.toList().orEmpty()
                val hmm = files.firstOrNull { File(it, "mdef").isFile } ?: return@mapNotNull null
                // The phone-loop model beside the word model (en-us-phone.lm.bin) recognises no words.
                val lm = files.firstOrNull {
                    it.isFile && !it.name.contains("phone") &&
                        (it.name.endsWith(".lm.bin") || it.name.endsWith(".lm") || it.name.endsWith(".lm.DMP"))
                } ?: return@mapNotNull null
                val dict = files.firstOrNull { it.isFile && it.name.endsWith(".dict") } ?: return@mapNotNull null
                Model(locale, hmm, lm, dict)
            }
            // The same language installed under both roots counts once, the first root winning.
            .distinctBy { it.locale }
        val language = Locale.getDefault().language
        return found.sortedByDescending { it.locale.language == language }
    }

    /**
     * Writes [source] to [target] as 16 kHz mono 16-bit, averaging the channels and low-pass
     * filtering below 0.45 of the slower rate (a Hann-windowed sinc), so nothing folds back into
     * the band the models listen to. Works through the file ten seconds at a time.
     */
    private suspend fun convert(source: File, target: File) {
        val wav = WavFile.open(source)
        val rate = wav.sampleRate
        // input frames per output sample
        val step = rate.toDouble() / RATE
        // cycles per input frame
        val cutoff = 0.45 * minOf(rate, RATE) / rate
        // The kernel reaches 16 zero crossings each side.
        val reach = 8 / cutoff
        // The kernel's right half, sampled finely and interpolated between.
        val kernel = DoubleArray(TABLE + 2) { i ->
            val d = minOf(i, TABLE).toDouble() / TABLE * reach
            val x = 2 * PI * cutoff * d
            val sinc = if (x == 0.0) 1.0 else sin(x) / x
            sinc * 0.5 * (1 + cos(PI * d / reach))
        }
        val total = (wav.frameCount.toLong() * RATE / rate).toInt()
        WavWriter(target, RATE, 1, float = false).use { out ->
            var first = 0
            while (first < total) {
                currentCoroutineContext().ensureActive()
                val count = minOf(BLOCK, total - first)
                val lo = maxOf(floor(first * step - reach).toLong(), 0L)
                val hi = minOf(ceil((first + count - 1) * step + reach).toLong() + 1, wav.frameCount.toLong())
                val input = wav.readMono(lo, (hi - lo).toInt())
                val block = FloatArray(count) { j ->
                    val centre = (first + j) * step
                    val from = maxOf(ceil(centre - reach).toLong(), lo)
                    val to = minOf(floor(centre + reach).toLong(), hi - 1)
                    var sum = 0.0
                    var weights = 0.0
                    for (k in from..to) {
                        val at = abs(k - centre) / reach * TABLE
                        val i = at.toInt()
                        val w = kernel[i] + (kernel[i + 1] - kernel[i]) * (at - i)
                        sum += w * input[(k - lo).toInt()]
                        weights += w
                    }
                    // Dividing by the weights used keeps the level right, the file's edges included.
                    if (weights > 0) (sum / weights).toFloat() else 0f
                }
                out.write(block)
                first += count
            }
        }
    }

    /**
     * Runs the recogniser and returns what it prints; its log goes to [log]. Cancelling destroys
     * the process, which also ends the read.
     */
    private suspend fun run(command: List<String>, log: File): String = coroutineScope {
        val process = try {
            ProcessBuilder(command).redirectError(log).start()
        } catch (e: IOException) {
            throw Failure("Couldn't start ${command.first()}: ${e.message}")
        }
        try {
            // The output is read to its end before waiting, so a full pipe can't stall the recogniser.
            val output = async(Dispatchers.IO) { process.inputStream.bufferedReader().readText() }.await()
            val code = runInterruptible(Dispatchers.IO) { process.waitFor() }
            if (code != 0) {
                // The log is long; its error lines say what went wrong.
                val reason = runCatching { log.readLines() }.getOrDefault(emptyList())
                    .filter { it.startsWith("ERROR") || it.startsWith("FATAL") }.takeLast(2).joinToString(" ")
                throw Failure("PocketSphinx failed ($code): ${reason.take(300)}")
            }
            output
        } finally {
            process.destroy()
        }
    }

    /**
     * The words in the recogniser's output. With `-time yes` each utterance prints its hypothesis
     * on one line, then one line per token: `word start end confidence`, the times being the first
     * and last 10 ms frames. Fillers (`<s>`, `</s>`, `<sil>`, `[NOISE]`, `[SPEECH]`) are dropped,
     * and alternate pronunciations (`really(2)`) lose their number.
     */
    private fun words(output: String, filtered: Boolean): List<Word> {
        val words = mutableListOf<Word>()
        for (line in output.lineSequence()) {
            val parts = line.trim().split(Regex("\\s+"))
            if (parts.size != 4) continue
            val start = parts[1].toDoubleOrNull() ?: continue
            val last = parts[2].toDoubleOrNull() ?: continue
            val confidence = parts[3].toDoubleOrNull() ?: continue
            val text = parts[0].substringBefore('(')
            if (text.isEmpty() || text.startsWith("<") || text.startsWith("[") || text.startsWith("+")) continue
            // The word lasts to the end of its last frame.
            val end = last + FRAME
            val previous = words.lastOrNull()
            words += Word(
                text = if (filtered) masked(text) else text,
                start = start,
                end = end,
                // Rounding in the recogniser can put a sure word just above 1.
                confidence = confidence.coerceIn(0.0, 1.0),
                phraseStart = previous == null || start - previous.end >= PAUSE,
            )
        }
        return words
    }

    /** The word's first letter and an asterisk for each letter after it, when it is a swear word. */
    private fun masked(text: String): String =
        if (text.lowercase().split('-', '\'').any { it in swearWords }) text.take(1) + "*".repeat(text.length - 1)
        else text
}
