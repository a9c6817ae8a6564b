// Stands in for the app's three bundled ONNX models, which can't be had here: the HT-Demucs 6s
// stem separator (htdemucs_6s.onnx), the Beat This! beat tracker (beat_this.onnx) and the chord
// recognizer (chordnet.onnx). Each stand-in has the names, inputs and outputs the app's loaders
// use, and computes its outputs from its input with a few plain operators.
package biz.evvifen.riffalong.stubs.models

import java.io.File
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * Writes the three stand-in models into the folder named by the first argument, normally the
 * app's assets/models/.
 */
fun main(args: Array<String>) {
    require(args.size == 1) { "usage: StandInModels <models folder>" }
    val folder = File(args[0]).apply { mkdirs() }
    for ((name, graph) in listOf(
        "htdemucs_6s" to StandInModels.htDemucs(),
        "beat_this" to StandInModels.beatThis(),
        "chordnet" to StandInModels.chordNet(),
    )) {
        File(folder, "$name.onnx").writeBytes(graph.toModel())
    }
}

/** The three stand-in graphs. */
object StandInModels {

    /**
     * htdemucs_6s: inputs by position, the mixture [1, 2, 343980] and its spectrogram
     * [1, 4, 2048, 336]. Outputs: the frequency branch [1, 6, 4, 2048, 336], all zeros (the
     * spectrogram times 0, so nothing comes back from the inverse STFT), and the time branch
     * [1, 6, 2, 343980], an equal share of the mix (mixture / 6) for each of the 6 stems. The
     * stems then sum to the mix.
     */
    fun htDemucs(): OnnxGraph = OnnxGraph("htdemucs_6s").apply {
        val sources = 6L; val channels = 2L; val segment = 343_980L; val bins = 2048L; val frames = 336L
        val mixture = input("mix", 1L, channels, segment)
        val spectrogram = input("spec", 1L, 2 * channels, bins, frames)

        val zero = op("Mul", spectrogram, scalar(0f))
        op("Expand", op("Unsqueeze", zero, longs(1)), longs(1, sources, 2 * channels, bins, frames),
            output = "frequency")
        output("frequency", 1L, sources, 2 * channels, bins, frames)

        val share = op("Mul", mixture, scalar(1f / sources))
        op("Expand", op("Unsqueeze", share, longs(1)), longs(1, sources, channels, segment),
            output = "time")
        output("time", 1L, sources, channels, segment)
    }

    /** Log-mel frames per chunk and bands per frame of the beat tracker's input. */
    private const val BEAT_FRAMES = 1500
    private const val BANDS = 128

    /**
     * Logit per unit of rise in mean log-mel, and the rise that gives a beat logit of 0: a
     * click's onset lifts the mean by more than 1, steady sound by less than 0.2.
     */
    private const val BEAT_GAIN = 4f
    private const val BEAT_RISE = 0.4f

    /**
     * Frames each side in which a downbeat's onset must be the strongest (1.24 s, over half a bar
     * of 4/4 at 120 bpm), and how far below the strongest rise still counts as a tie.
     */
    private const val DOWNBEAT_REACH = 62L
    private const val DOWNBEAT_TIE = 0.1f

    /**
     * beat_this: input "spect" [1, 1500, 128] log-mel frames; outputs "beat" and "downbeat"
     * [1, 1500], logits per frame. A frame's energy is its mean log-mel and its onset the rise
     * from the previous frame; the beat logit is that rise, scaled and offset so an onset is
     * positive and steady sound negative. A downbeat is a beat whose onset is the strongest
     * within [DOWNBEAT_REACH] frames either side, as an accented first beat of a bar is.
     */
    fun beatThis(): OnnxGraph = OnnxGraph("beat_this").apply {
        val frames = BEAT_FRAMES.toLong()
        val spect = input("spect", 1L, frames, BANDS.toLong())

        // [1, 1, frames], the layout MaxPool takes.
        val energy = op("Unsqueeze", op("ReduceMean", spect, attributes = mapOf("axes" to longArrayOf(2), "keepdims" to 0)),
            longs(1))
        // The previous frame's energy: drop the last frame, repeat the first in front.
        val head = op("Slice", energy, longs(0), longs(frames - 1), longs(2))
        val previous = op("Pad", head, longs(0, 0, 1, 0, 0, 0), attributes = mapOf("mode" to "edge"))
        val rise = op("Sub", energy, previous)
        val beat = op("Mul", op("Sub", rise, scalar(BEAT_RISE)), scalar(BEAT_GAIN))

        val strongest = op("MaxPool", rise, attributes = mapOf(
            "kernel_shape" to longArrayOf(2 * DOWNBEAT_REACH + 1),
            "pads" to longArrayOf(DOWNBEAT_REACH, DOWNBEAT_REACH),
        ))
        val accent = op("Mul", op("Add", op("Sub", rise, strongest), scalar(DOWNBEAT_TIE)), scalar(BEAT_GAIN))
        val downbeat = op("Min", beat, accent)

        op("Squeeze", beat, longs(1), output = "beat")
        op("Squeeze", downbeat, longs(1), output = "downbeat")
        output("beat", 1L, frames)
        output("downbeat", 1L, frames)
    }

    /** CQT bins per frame: 7 octaves from C1 at 3 bins per semitone. */
    private const val CQT_BINS = 252

    /** Softmax sharpness: scores are shares of chroma energy (0 to 1) times this. */
    private const val SHARPNESS = 20f

    /** Share of chroma energy at which "no chord" ties with a triad, and no bass with a note. */
    private const val NO_CHORD_SHARE = 0.4f
    private const val NO_BASS_SHARE = 0.2f

    /** Triad qualities in class order, as semitones above the root. */
    private val qualities = listOf(
        intArrayOf(0, 4, 7),  // maj
        intArrayOf(0, 3, 7),  // min
        intArrayOf(0, 5, 7),  // sus4
        intArrayOf(0, 2, 7),  // sus2
        intArrayOf(0, 3, 6),  // dim
        intArrayOf(0, 4, 8),  // aug
    )

    /** Classes of the seventh, ninth, eleventh and thirteenth heads; class 0 is "none". */
    private val extensionClasses = intArrayOf(4, 4, 3, 3)
    private val extensionNames = listOf("seventh", "ninth", "eleventh", "thirteenth")

    /**
     * chordnet: input "cqt" [1, frames, 252] CQT magnitudes; outputs, each a softmax over its
     * last axis: "triad" [1, frames, 73], "bass" [1, frames, 13], "seventh" and "ninth"
     * [1, frames, 4], "eleventh" and "thirteenth" [1, frames, 3].
     *
     * The squared magnitudes fold into 12 pitch classes (bin b is pitch class round(b / 3) mod 12),
     * normalised to shares of the frame's energy. A triad class (quality * 12 + root + 1) scores
     * the share of its three notes, N a constant; maj and min are favoured a little over the other
     * qualities. The bass folds the same way with weights that halve every half octave, so the
     * lowest note leads. The extension heads favour class 0, less so the more energy lies
     * outside the best triad.
     */
    fun chordNet(): OnnxGraph = OnnxGraph("chordnet").apply {
        val cqt = input("cqt", 1L, "frames", CQT_BINS.toLong())
        val energy = op("Mul", cqt, cqt)

        val chroma = FloatArray(CQT_BINS * 12)
        val bassChroma = FloatArray(CQT_BINS * 12)
        for (b in 0 until CQT_BINS) {
            val pitchClass = (b / 3.0).roundToInt() % 12
            chroma[b * 12 + pitchClass] = 1f
            bassChroma[b * 12 + pitchClass] = 2.0.pow(-b / 18.0).toFloat()
        }
        val share = share(op("MatMul", energy, floats(chroma, CQT_BINS, 12)))
        val bassShare = share(op("MatMul", energy, floats(bassChroma, CQT_BINS, 12)))

        // Triad: the share of each class's notes, sharpened, plus a bias per class.
        val templates = FloatArray(12 * 73)
        val triadBias = FloatArray(73)
        triadBias[0] = SHARPNESS * NO_CHORD_SHARE
        for ((q, intervals) in qualities.withIndex()) for (root in 0 until 12) {
            val cls = q * 12 + root + 1
            for (i in intervals) templates[(root + i) % 12 * 73 + cls] = SHARPNESS
            if (q > 1) triadBias[cls] = -SHARPNESS * 0.05f
        }
        val triadScores = op("MatMul", share, floats(templates, 12, 73))
        op("Softmax", op("Add", triadScores, floats(triadBias, 73)), output = "triad",
            attributes = mapOf("axis" to -1))
        output("triad", 1L, "frames", 73L)

        // Bass: class 0 is none, class p + 1 pitch class p.
        val bassWeights = FloatArray(12 * 13)
        for (p in 0 until 12) bassWeights[p * 13 + p + 1] = SHARPNESS
        val bassBias = FloatArray(13).apply { this[0] = SHARPNESS * NO_BASS_SHARE }
        op("Softmax", op("Add", op("MatMul", bassShare, floats(bassWeights, 12, 13)), floats(bassBias, 13)),
            output = "bass", attributes = mapOf("axis" to -1))
        output("bass", 1L, "frames", 13L)

        // Extensions: class 0 scores 2; the others score 2.5 times the energy outside the best triad.
        val outside = op("Sub", scalar(SHARPNESS),
            op("ReduceMax", triadScores, attributes = mapOf("axes" to longArrayOf(-1), "keepdims" to 1)))
        val width = extensionClasses.sum()
        val gain = FloatArray(width); val bias = FloatArray(width)
        var start = 0
        for (classes in extensionClasses) {
            bias[start] = 2f
            for (c in 1 until classes) gain[start + c] = 2.5f / SHARPNESS
            start += classes
        }
        val extensions = op("Add", op("Mul", outside, floats(gain, width)), floats(bias, width))
        start = 0
        for ((head, classes) in extensionNames.zip(extensionClasses.toList())) {
            val slice = op("Slice", extensions, longs(start.toLong()), longs((start + classes).toLong()), longs(2))
            op("Softmax", slice, output = head, attributes = mapOf("axis" to -1))
            output(head, 1L, "frames", classes.toLong())
            start += classes
        }
    }

    /** Each frame's 12 values divided by their sum; a silent frame stays all zero. */
    private fun OnnxGraph.share(chroma: String): String {
        val total = op("ReduceSum", chroma, longs(-1), attributes = mapOf("keepdims" to 1))
        return op("Div", chroma, op("Add", total, scalar(1e-12f)))
    }
}
