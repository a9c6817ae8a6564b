/*
 * Checks that ChordLabel parses Harte text into root, quality and slash bass, and that every label
 * in ChordDecoder.vocabulary reads back to itself. Names spelled in a key must use sharps or flats
 * to suit the key, and simple names drop extensions and bass. Key.estimate must choose a key from
 * chords weighted by duration.
 */
package biz.evvifen.riffalong.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ChordLabelTest {
    private val dMajor = Key(2, false)
    private val fMajor = Key(5, false)

    @Test
    fun `decoder labels parse to root, quality and bass`() {
        val slash = ChordLabel("A:maj/3")
        assertEquals(9, slash.root)
        assertEquals(ChordLabel.Quality.major, slash.quality)
        // Root 9 plus a major third of 4 semitones gives 13 mod 12 = 1.
        assertEquals(1, slash.bass)
        // B♭ 10 + 7 = 17 mod 12 = 5 for the fifth; E 4 + 10 = 14 mod 12 = 2 for the flat seventh.
        assertEquals(ChordLabel(10, ChordLabel.Quality.minor, 5), ChordLabel("Bb:min/5"))
        assertEquals(ChordLabel(4, ChordLabel.Quality.minor, 2), ChordLabel("E:min/b7"))
        assertEquals(ChordLabel(6, ChordLabel.Quality.seventhSus4), ChordLabel("F#:sus4(b7)"))
        assertEquals(ChordLabel(11, ChordLabel.Quality.halfDim7), ChordLabel("B:hdim7"))
        assertTrue(ChordLabel("N").isNoChord)
        assertEquals(ChordLabel.noChord, ChordLabel("N"))
        // Every label of the decoder's vocabulary reads back to itself.
        for (chord in ChordDecoder.vocabulary) {
            val label = ChordLabel(chord.name)
            assertEquals(label, ChordLabel(label.harte), chord.name)
            // A vocabulary chord's second component must equal the bass pitch class, or the root
            // when there is no slash.
            if (chord.name != "N") assertEquals(chord.components[1], label.bass ?: label.root, chord.name)
        }
    }

    @Test
    fun `names spell the root and bass in the key and simple names drop extensions and bass`() {
        // Pitch class 6 is spelled F♯ in D major but G♭ in the key on pitch class 1.
        assertEquals("F♯m7", ChordLabel("F#:min7").name(dMajor, simple = false))
        assertEquals("G♭m7", ChordLabel("F#:min7").name(Key(1, false), simple = false))
        // B♭ 10 + 4 = 14 mod 12 = 2, so the bass is D; the key on pitch class 6 spells the root
        // A♯.
        assertEquals("B♭/D", ChordLabel("Bb:maj/3").name(fMajor, simple = false))
        assertEquals("A♯/D", ChordLabel("Bb:maj/3").name(Key(6, false), simple = false))
        assertEquals(ChordLabel.NameParts("D", "9", null), ChordLabel("D:9").nameParts(dMajor, simple = false))
        // Simple names reduce D:9 to its plain triad, D major.
        assertEquals("D", ChordLabel("D:9").name(dMajor, simple = true))
        // The simple name keeps the minor quality but drops the D bass.
        assertEquals("Em", ChordLabel("E:min/b7").name(dMajor, simple = true))
        assertEquals("N.C.", ChordLabel.noChord.name(dMajor, simple = false))
        assertNull(ChordLabel.noChord.nameParts(dMajor, false).bass)
    }

    @Test
    fun `the key comes from the chords' simple triads weighted by duration`() {
        fun estimate(vararg chords: Pair<String, Double>) =
            Key.estimate(chords.map { Key.ChordDuration(ChordLabel(it.first), it.second) })
        // G:maj7, C and D:7 reduce to G, C and D, which point to G major. The 30 s of no chord
        // carries no weight.
        assertEquals(Key(7, false), estimate("G:maj7" to 4.0, "C:maj" to 2.0, "D:7" to 2.0, "N" to 30.0))
        assertEquals(Key(9, true), estimate("A:min" to 4.0, "D:min" to 2.0, "E:7" to 2.0))
        // Only no chord at all gives the default C major.
        assertEquals(Key.cMajor, estimate("N" to 5.0))
    }
}
