package biz.evvifen.riffalong.core

import kotlin.math.abs
import kotlin.math.sqrt

/** Krumhansl–Schmuckler key estimation over the chord timeline. */
class Key(tonic: Int, val minor: Boolean) {
    /**
     * Kotlin's % keeps the dividend's sign, so fold twice to land in 0..11: -1 gives 11 and 14
     * gives 2.
     */
    val tonic: Int = ((tonic % 12) + 12) % 12

    /** The key's tonic as a letter (0 = C) plus accidental. */
    internal val tonicSpelling: Spelling get() =
        (if (minor) minorSpellings else majorSpellings)[tonic]

    /** Diatonic spelling of a pitch class in this key ("F♯", "B♭"). */
    fun spell(pitchClass: Int): String {
        val naturals = intArrayOf(0, 2, 4, 5, 7, 9, 11) // letter pc: C D E F G A B
        val degree = (((pitchClass - tonic) % 12) + 12) % 12
        // letter offset from the tonic for each chromatic degree
        val letterSteps = intArrayOf(0, 1, 1, 2, 2, 3, 3, 4, 5, 5, 6, 6)
        // D major (letter 1), pitch class 6: degree 4 steps up two letters to F; F is 5, so
        // accidental +1 and the result is "F♯".
        val letter = (tonicSpelling.letter + letterSteps[degree]) % 7
        // alterations wrap to -5…+6; anything beyond a single sharp or flat
        // falls back to a fixed chromatic name.
        var accidental = (((pitchClass - naturals[letter]) % 12) + 12) % 12
        // Maps the raw 0..11 difference to -5..+6, so 11 reads as a flat (-1).
        if (accidental > 6) accidental -= 12
        // pitchClass must be 0..11 here; it indexes this list directly.
        if (abs(accidental) > 1) return listOf("C", "C♯", "D", "E♭", "E", "F",
                                               "F♯", "G", "A♭", "A", "B♭", "B")[pitchClass]
        val names = listOf("C", "D", "E", "F", "G", "A", "B")
        return names[letter] + (when (accidental) {
            1 -> "♯"
            -1 -> "♭"
            else -> ""
        })
    }

    override fun equals(other: Any?): Boolean =
        other is Key && tonic == other.tonic && minor == other.minor

    /**
     * Gives 0..23, distinct for all 24 keys and consistent with equals.
     */
    override fun hashCode(): Int = tonic * 2 + (if (minor) 1 else 0)

    override fun toString(): String = "Key(tonic=$tonic, minor=$minor)"

    /** A chord label held for a duration. */
    data class ChordDuration(val label: ChordLabel, val duration: Double)

    /** Letter (0 = C … 6 = B) and accidental (-1 flat, 0 natural, +1 sharp). */
    data class Spelling(val letter: Int, val accidental: Int)

    companion object {
        val cMajor = Key(0, false)

        // Letter and accidental of the tonic, indexed by tonic pitch class.
        private val majorSpellings = listOf(
            Spelling(0, 0), Spelling(1, -1), Spelling(1, 0), Spelling(2, -1), Spelling(2, 0), Spelling(3, 0),
            Spelling(3, 1), Spelling(4, 0), Spelling(5, -1), Spelling(5, 0), Spelling(6, -1), Spelling(6, 0)
        )
        /**
         * This differs from the major table at 1 (C♯, not D♭) and 8 (G♯, not A♭).
         */
        private val minorSpellings = listOf(
            Spelling(0, 0), Spelling(0, 1), Spelling(1, 0), Spelling(2, -1), Spelling(2, 0), Spelling(3, 0),
            Spelling(3, 1), Spelling(4, 0), Spelling(4, 1), Spelling(5, 0), Spelling(6, -1), Spelling(6, 0)
        )

        /** Pearson correlation of the duration-weighted pitch-class histogram
         *  against all 24 rotations of the Krumhansl–Kessler profiles. */
        fun estimate(chords: List<ChordDuration>): Key {
            val histogram = DoubleArray(12)
            for ((label, duration) in chords) {
                // Any other label must have a root, because the !! below throws on null.
                if (label.isNoChord) continue
                val pcs = label.quality.simple.intervals
                    .map { (label.root!! + it) % 12 }.toSet()
                for (pc in pcs) histogram[pc] += duration
            }
            // Empty input, only no-chords or only zero durations give C major.
            if (histogram.none { it > 0 }) return cMajor

            val major = doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
            val minor = doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)

            var bestKey = cMajor
            var bestR = Double.NEGATIVE_INFINITY
            for ((profile, isMinor) in listOf(major to false, minor to true)) {
                for (tonic in 0 until 12) {
                    // rotated[tonic] = profile[0], so the profile's tonic weight sits on the
                    // candidate tonic.
                    val rotated = DoubleArray(12) { profile[(it - tonic + 12) % 12] }
                    val r = correlation(histogram, rotated)
                    // The strict > keeps the first of equal scores, and majors are tried before
                    // minors.
                    if (r > bestR) {
                        bestR = r
                        bestKey = Key(tonic, isMinor)
                    }
                }
            }
            return bestKey
        }

        /**
         * Both arrays must hold 12 values; the result is Pearson r.
         */
        private fun correlation(a: DoubleArray, b: DoubleArray): Double {
            val ma = a.sum() / 12
            val mb = b.sum() / 12
            var num = 0.0
            var da = 0.0
            var db = 0.0
            for (i in 0 until 12) {
                num += (a[i] - ma) * (b[i] - mb)
                da += (a[i] - ma) * (a[i] - ma)
                db += (b[i] - mb) * (b[i] - mb)
            }
            return num / swiftMax(sqrt(da * db), 1e-12)
        }
    }
}
