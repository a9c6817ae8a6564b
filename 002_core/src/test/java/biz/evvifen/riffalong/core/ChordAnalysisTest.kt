/*
 * Runs ChordAnalysis.analyse on synthetic audio with two hand-written model objects, then builds a
 * ChordChart from the result. The beat model turns rises in spectrogram energy into logits. The
 * chord model picks the best major or minor triad from CQT chroma. The audio holds C major, then G
 * major, with clicks every half second; every fourth click is at 8 kHz. That lets the test check
 * the beats, 2-second bars and one chord for each half.
 */
package biz.evvifen.riffalong.core

import biz.evvifen.riffalong.core.Synth.clicks
import biz.evvifen.riffalong.core.Synth.midiHz
import biz.evvifen.riffalong.core.Synth.tones
import kotlin.math.abs
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChordAnalysisTest {
    /** Beat logits from the rise in log-mel energy; downbeats from the rise above 6 kHz. */
    private val beatModel = object : BeatActivationModel {
        override fun activations(spectrogram: FloatArray): BeatActivationModel.Activations {
            // The spectrogram is flat, frame-major with BeatThis.bands values per frame, so
            // integer division gives the frame count.
            val frames = spectrogram.size / BeatThis.bands
            fun flux(bands: IntRange): FloatArray {
                val e = FloatArray(frames) { f -> bands.sumOf { spectrogram[f * BeatThis.bands + it].toDouble() }.toFloat() }
                // A half-wave rectified difference: only rises count, and frame 0 has nothing
                // before it, so it gets 0.
                return FloatArray(frames) { f -> if (f == 0) 0f else maxOf(0f, e[f] - e[f - 1]) }
            }
            fun logits(x: FloatArray): FloatArray {
                // Scales so the largest rise maps to logit 5 and no rise to -5; a rise at half the
                // peak gives 0. If no frame rises, the divisor is 1 and every logit is -5.
                val peak = x.maxOrNull()?.takeIf { it > 0f } ?: 1f
                return FloatArray(x.size) { x[it] / peak * 10f - 5f }
            }
            // Downbeats come only from bands 110 and up, which respond to the 8 kHz clicks on
            // every fourth beat but not to the 2 kHz ones.
            return BeatActivationModel.Activations(logits(flux(0 until BeatThis.bands)), logits(flux(110 until BeatThis.bands)))
        }
    }

    /** Best-matching major or minor triad of each CQT frame's chroma, held at probability 0.9. */
    private val chordModel = object : ChordActivationModel {
        override fun probabilities(cqt: FloatArray, frames: Int): ChordProbabilities {
            // Builds a frames × width row-major head with 0.9 on the picked index and the
            // remaining 0.1 shared by the others. With width 4, for example, each other index gets
            // 0.0333, so each row sums to 1.
            fun heads(width: Int, pick: (Int) -> Int) = FloatArray(frames * width) { i ->
                if (i % width == pick(i / width)) 0.9f else 0.1f / (width - 1)
            }
            val triads = IntArray(frames) { f ->
                val chroma = DoubleArray(12)
                // Treats the bins as three per semitone: bins 2, 3 and 4 all round to pitch class
                // 1, and bin 5 rounds to 2.
                for (b in 0 until ChordCQT.bins) chroma[Math.round(b / 3.0).toInt() % 12] += cqt[f * ChordCQT.bins + b].toDouble()
                // Near-silent frames get class 0, which the heads below read as no chord.
                if (chroma.sum() < 1e-3) return@IntArray 0
                (0 until 24).maxBy { c -> listOf(0, if (c < 12) 4 else 3, 7).sumOf { chroma[(c % 12 + it) % 12] } } + 1
            }
            return ChordProbabilities(
                frames = frames,
                triad = heads(73) { triads[it] },
                bass = heads(13) { if (triads[it] == 0) 0 else (triads[it] - 1) % 12 + 1 },
                seventh = heads(4) { 0 }, ninth = heads(4) { 0 }, eleventh = heads(3) { 0 }, thirteenth = heads(3) { 0 },
            )
        }
    }

    @Test
    fun `analyse finds the click track's beats and a chord on each beat`() {
        // 17 clicks from 0.25 s to 8.25 s, half a second apart.
        val clicks = List(17) { 0.25 + 0.5 * it }
        // MIDI 48, 60, 64 and 67 are C3, C4, E4 and G4, a C major chord; 43, 55, 59 and 62 are G2,
        // G3, B3 and D4, a G major chord. The change at 4.25 s falls on the ninth click, a
        // downbeat.
        val audio = Synth.silence(8.6)
            .tones(listOf(48, 60, 64, 67).map(::midiHz), 0.0, 4.25)
            .tones(listOf(43, 55, 59, 62).map(::midiHz), 4.25, 8.6)
            .clicks(clicks.filterIndexed { i, _ -> i % 4 != 0 })
            .clicks(clicks.filterIndexed { i, _ -> i % 4 == 0 }, frequency = 8000.0)

        val analysis = ChordAnalysis.analyse(audio, beatModel, chordModel)

        // Each click is a beat, and nothing between them is.
        val inside = analysis.beats.filter { it in 0.2..8.3 }
        assertEquals(clicks.size, inside.size, "beats ${analysis.beats.toList()}")
        for ((beat, click) in inside.zip(clicks)) assertEquals(click, beat, 0.03)
        val bars = analysis.downbeats.toList().zipWithNext { a, b -> b - a }
        assertTrue(bars.isNotEmpty() && bars.all { abs(it - 2.0) < 0.05 }, "downbeats ${analysis.downbeats.toList()}")

        // The chart must give exactly one entry per analysed beat.
        val chart = ChordChart(analysis)
        assertEquals(analysis.beats.size, chart.beats.size)
        // Both windows stay clear of the change at 4.25 s, so beats right at the change are not
        // checked.
        val early = chart.beats.filter { it.time in 0.5..3.9 }.map { it.chord.harte }.toSet()
        val late = chart.beats.filter { it.time in 4.6..8.0 }.map { it.chord.harte }.toSet()
        assertEquals(setOf("C:maj"), early)
        assertEquals(setOf("G:maj"), late)
    }
}
