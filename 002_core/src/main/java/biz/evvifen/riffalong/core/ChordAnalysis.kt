package biz.evvifen.riffalong.core

import kotlin.math.max
import kotlin.math.min

/** The whole offline pipeline: decimate -> beat tracking -> constant-Q ->
 *  chord model -> beat-synchronous chord decoding. Models are injected. */
object ChordAnalysis {
    /** Longest CQT input in frames passed to the chord model at once; longer
     *  inputs are processed in overlapping tiles. */
    const val chunk = 4096
    /** Frames cropped from each inner tile edge (half the overlap between tiles). */
    const val overlap = 512

    /** [mono44k] is mono PCM at 44.1 kHz. */
    fun analyse(
        mono44k: FloatArray,
        beatModel: BeatActivationModel,
        chordModel: ChordActivationModel,
    ): SongAnalysis {
        val y = Decimator.half(mono44k)
        var beats = BeatThis.track(y, beatModel)
        // Fill gaps in the beat grid, then regularise the downbeats over it.
        beats = beats.copy(beats = Bars.filledBeats(beats.beats))
        beats = beats.copy(downbeats = Bars.regularDownbeats(beats.beats, beats.downbeats))

        val transform = ChordCQT.transform(y)
        val probs = probabilities(transform, chordModel)
        val positions = ChordDecoder.positions(beats.beats, beats.downbeats)
        // With one beat or none, the decoder gets null instead of a beat list.
        val timed: List<ChordDecoder.Beat>? =
            if (beats.beats.size > 1) beats.beats.indices.map {
                ChordDecoder.Beat(time = beats.beats[it], position = positions[it])
            } else null
        val chords = ChordDecoder.decode(probs, timed, 1 / ChordCQT.fps)
        return SongAnalysis(beats = beats.beats, downbeats = beats.downbeats, chords = chords,
            tuning = transform.tuning)
    }

    internal fun probabilities(cqt: ChordCQT.Result, model: ChordActivationModel): ChordProbabilities {
        val n = cqt.frames
        // Each CQT frame holds ChordCQT.bins values, stored frame after frame.
        val bins = ChordCQT.bins
        if (n <= chunk) return model.probabilities(cqt.values, n)
        val triads = FloatArray(n * 73)
        val bass = FloatArray(n * 13)
        val seventh = FloatArray(n * 4)
        val ninth = FloatArray(n * 4)
        val eleventh = FloatArray(n * 3)
        val thirteenth = FloatArray(n * 3)
        var start = 0
        while (true) {
            val end = min(start + chunk, n)
            // Every tile spans exactly chunk frames, because the last tile is pulled back to end
            // at n.
            val frames = end - max(end - chunk, 0)
            val tile = cqt.values.copyOfRange(max(end - chunk, 0) * bins, end * bins)
            val rows = model.probabilities(tile, frames)
            // For n = 5000, tile 0..4096 keeps 0..3584. The next tile, 904..5000, keeps 1416..5000
            // and overwrites rows 1416..3584 from the first.
            val keepLo = if (end - chunk <= 0) 0 else end - chunk + overlap
            val keepHi = if (end == n) n else end - overlap
            // Seams are cropped only from sides that continue into the adjacent
            // block; edge blocks retain their respective starts/ends.
            val lo = keepLo - max(end - chunk, 0)
            val hi = keepHi - max(end - chunk, 0)
            fun copy(src: FloatArray, wide: Int, dst: FloatArray) {
                System.arraycopy(src, lo * wide, dst, keepLo * wide, (hi - lo) * wide)
            }
            // Each width is the per-frame class count of that output.
            copy(rows.triad, 73, triads); copy(rows.bass, 13, bass)
            copy(rows.seventh, 4, seventh); copy(rows.ninth, 4, ninth)
            copy(rows.eleventh, 3, eleventh); copy(rows.thirteenth, 3, thirteenth)
            if (end == n) break
            // Each tile advances chunk - 2 x overlap = 3072 frames, so an inner tile's kept range
            // starts where the previous one ended.
            start = end - 2 * overlap
        }
        return ChordProbabilities(frames = n, triad = triads, bass = bass,
            seventh = seventh, ninth = ninth, eleventh = eleventh, thirteenth = thirteenth)
    }
}
