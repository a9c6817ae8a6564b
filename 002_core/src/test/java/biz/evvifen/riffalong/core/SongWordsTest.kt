/*
 * Checks how SongWords fills masked words from an unfiltered pass and applies word fixes. It also
 * checks chord and word fixes sent as SharedEdit and turned into CommunityEdits on another
 * device's words, which start 0.05 s later.
 */
package biz.evvifen.riffalong.core

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SongWordsTest {
    private val words = SongWords(
        listOf(
            SongWords.Word("what", 1.0, 1.3, confidence = 0.9),
            SongWords.Word("the", 1.4, 1.5),
            SongWords.Word("h***", 1.6, 2.0),
            SongWords.Word("f***", 2.5, 2.9),
            SongWords.Word("day", 3.0, 3.5),
        ),
        "en-US",
    )

    @Test
    fun `masked words are filled from the unfiltered pass and shown only when asked`() {
        // Two of the words hold asterisks, so an unfiltered pass is wanted.
        assertTrue(words.needsUnfiltered)
        // "heck" starts 0.05 s off "h***" and fills it; the second unfiltered word is still
        // masked, so "f***" gets no explicit text.
        val filled = words.filling(listOf(SongWords.Word("heck", 1.65, 2.0), SongWords.Word("f***", 2.5, 2.9)))
        assertEquals(listOf(null, null, "heck", null, null), filled.words.map { it.explicit })
        // "f***" is still unfilled, so another unfiltered pass is still wanted.
        assertTrue(filled.needsUnfiltered)
        assertEquals(listOf("what", "the", "heck", "f***", "day"), filled.revealing(true).words.map { it.text })
        // Without revealing, the words come back equal to the filled ones.
        assertEquals(filled, filled.revealing(false))
    }

    @Test
    fun `fixes replace or remove words and shared edits come back as the same fixes`() {
        // The first fix's text is trimmed to "When", the empty text removes the word at 2.5 s, and
        // the fix at 9.0 s matches no word.
        val fixes = listOf(WordFix(1.0, " When "), WordFix(2.5, ""), WordFix(9.0, "nobody"))
        val fixed = words.applying(fixes)
        assertEquals(listOf("When", "the", "h***", "day"), fixed.map { it.text })
        // A replaced word loses its confidence, which was 0.9.
        assertEquals(null, fixed[0].confidence)

        val shared = SharedEdit.from(listOf(ChordFix(0.0, 2.0, "D:min")), fixes, words)
        // The fix at 9.0 s yields no shared edit, leaving one chord edit, one change and one
        // removal.
        assertEquals(listOf(SharedEdit.Kind.chord, SharedEdit.Kind.wordChanged, SharedEdit.Kind.wordRemoved), shared.map { it.kind })

        // Another device's words start a little apart; edits land on the nearest word.
        val theirs = SongWords(words.words.map { it.copy(start = it.start + 0.05) }, "en-US")
        // The extra removal at 6.0–6.2 s matches none of their words.
        val community = CommunityEdits(shared + SharedEdit(SharedEdit.Kind.wordRemoved, 6.0, 6.2), theirs)
        assertEquals(listOf(ChordFix(0.0, 2.0, "D:min")), community.chordFixes)
        // The removal lands on their word at 2.5 + 0.05 = 2.55 s. The change to "When" comes back
        // only as the time 1.05 in changedWords, not as a word fix.
        assertEquals(listOf(WordFix(2.55, "")), community.wordFixes)
        assertEquals(setOf(1.05), community.changedWords)
        assertEquals(listOf("what", "the", "h***", "day"), theirs.applying(community.wordFixes).map { it.text })
        // Without words to match, no word fixes come out.
        assertFalse(CommunityEdits(shared, null).wordFixes.isNotEmpty())
    }
}
