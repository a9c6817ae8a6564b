/*
 * Holds per-frame chord-class probabilities in six float arrays. It overrides equality and hashing
 * to compare array contents, because the generated data-class versions would compare the arrays by
 * identity.
 */
package biz.evvifen.riffalong.core

/**
 * Chord-class probabilities per analysis frame, one array per chord component.
 */
data class ChordProbabilities(
    val frames: Int,
    val triad: FloatArray, val bass: FloatArray,
    val seventh: FloatArray, val ninth: FloatArray,
    val eleventh: FloatArray, val thirteenth: FloatArray,
) {
    override fun equals(other: Any?): Boolean =
        other is ChordProbabilities && frames == other.frames &&
            triad.contentEquals(other.triad) &&
            bass.contentEquals(other.bass) &&
            seventh.contentEquals(other.seventh) &&
            ninth.contentEquals(other.ninth) &&
            eleventh.contentEquals(other.eleventh) &&
            thirteenth.contentEquals(other.thirteenth)

    override fun hashCode(): Int {
        var h = frames
        // Folds the frame count and each array's content hash in a fixed order with multiplier 31,
        // so instances that are equal also hash alike.
        for (a in listOf(triad, bass, seventh, ninth, eleventh, thirteenth)) {
            h = h * 31 + a.contentHashCode()
        }
        return h
    }

    /**
     * Prints only the frame count and leaves out the arrays.
     */
    override fun toString(): String = "ChordProbabilities(frames=$frames)"
}
