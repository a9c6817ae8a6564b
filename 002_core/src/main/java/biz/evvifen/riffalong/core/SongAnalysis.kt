package biz.evvifen.riffalong.core

import kotlinx.serialization.Serializable

/** A song's beats plus timed chords. */
@Serializable
data class SongAnalysis(
    val version: Int,
    val beats: DoubleArray,
    val downbeats: DoubleArray,
    val chords: List<ChordDecoder.Segment>,
    val tuning: Double,
) {
    /** Stamps the current schema [version], so hand-constructed analyses match what the decoder writes. */
    constructor(
        beats: DoubleArray,
        downbeats: DoubleArray,
        chords: List<ChordDecoder.Segment>,
        tuning: Double,
    ) : this(currentVersion, beats, downbeats, chords, tuning)

    // Synthesized equality compares the DoubleArray fields by reference, so
    // identical contents would not be equal. Restore value semantics here.
    override fun equals(other: Any?): Boolean {
        // tuning is compared as a plain Double, while hashCode below hashes it with hashCode().
        if (other !is SongAnalysis) return false
        return version == other.version &&
            beats.contentEquals(other.beats) &&
            downbeats.contentEquals(other.downbeats) &&
            chords == other.chords &&
            tuning == other.tuning
    }

    /**
     * Hashes the same array contents that equals compares, so analyses that are equal also get
     * equal hash codes.
     */
    override fun hashCode(): Int {
        var result = version
        result = 31 * result + beats.contentHashCode()
        result = 31 * result + downbeats.contentHashCode()
        result = 31 * result + chords.hashCode()
        result = 31 * result + tuning.hashCode()
        return result
    }

    companion object {
        /**
         * The secondary constructor stamps this value into version.
         */
        const val currentVersion = 1
    }
}
