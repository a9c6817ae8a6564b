package biz.evvifen.riffalong.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.Serializable
import kotlin.math.abs

/**
 * Per-song, word-level lyrics: a cached sidecar that *overlays* universal
 * line-synced lyrics (never replaces them). Line lyrics stay the offline
 * baseline; karaoke is a best-effort bonus layer.
 *
 * Versioned so the on-disk cache can be invalidated when the schema changes.
 *
 * Also carries the **explicit-lyrics resolution**: for masked words that have
 * no `explicit` text yet, an unfiltered pass fills the true words in. The
 * cached record holds the true words; whether they are shown is decided at
 * render time by [revealing].
 */
@Serializable
data class SongWords(
    val version: Int,
    val words: List<Word>,
    val locale: String,
) {
    /**
     * Records built here get `currentVersion`. Decoded records keep the version they were written
     * with.
     */
    constructor(words: List<Word>, locale: String) : this(currentVersion, words, locale)

    @Serializable
    data class Word(
        val text: String,
        /** Start-of-word offset, seconds. */
        val start: Double,
        /** End-of-word offset, seconds. */
        val end: Double,
        /**
         * Recognition confidence, if any. `null` stays off the wire.
         */
        @EncodeDefault(EncodeDefault.Mode.NEVER)
        val confidence: Double? = null,
        /**
         * True when this word starts its phrase, not merely its line.
         * Always written to the wire, even when `false`.
         */
        @EncodeDefault(EncodeDefault.Mode.ALWAYS)
        val phraseStart: Boolean = false,
        /**
         * The true text of a masked word, once known. `null` = nothing filled
         * in; the field then stays off the wire.
         */
        @EncodeDefault(EncodeDefault.Mode.NEVER)
        val explicit: String? = null,
    ) {
        /** Whether the text contains a mask (`**`). */
        val isMasked: Boolean get() = text.contains("**")
    }

    /** Whether any masked word still needs the unfiltered resolution pass. */
    val needsUnfiltered: Boolean get() = words.any { it.isMasked && it.explicit == null }

    /**
     * Fill masks in this record from a transcript recorded with the filter off.
     * Each masked word takes the text of the nearest unfiltered word, if that
     * one starts within 0.1 s and is not masked itself. Masked words with no
     * such twin are left as they are.
     */
    fun filling(unfiltered: List<Word>): SongWords {
        val out = words.toMutableList()
        for (i in out.indices) {
            val word = out[i]
            if (!word.isMasked) continue
            // With an empty transcript there is no twin and the word stays masked. On equal
            // distances the earliest unfiltered word wins.
            val twin = unfiltered.minByOrNull { abs(it.start - word.start) } ?: continue
            // Only the nearest word is tested, so a masked nearest word blocks a farther unmasked
            // one that is also within 0.1 s.
            if (abs(twin.start - word.start) < 0.1 && !twin.isMasked) {
                // The masked text stays in `text`; only `explicit` changes, and an earlier fill is
                // overwritten.
                out[i] = word.copy(explicit = twin.text)
            }
        }
        return copy(words = out)
    }

    /**
     * This record's words as the filter renders them: when [show], every word
     * with filled `explicit` text shows that text; otherwise the record is
     * returned unchanged.
     */
    fun revealing(show: Boolean): SongWords {
        if (!show) return this
        val out = words.map { word ->
            val explicit = word.explicit ?: return@map word
            // `explicit` is kept, so revealing an already revealed record gives the same words.
            word.copy(text = explicit)
        }
        return copy(words = out)
    }

    /**
     * Overlay user [fixes] onto these words: each fix replaces the text of the
     * word at its `start` and clears its confidence. When several fixes share a
     * start, the last one wins.
     *
     * Empty (after trimming) text deletes the word from the returned list.
     *
     * A fix whose `start` matches no word is ignored.
     */
    fun applying(fixes: List<WordFix>): List<Word> {
        // Fixes and words are matched through the same `WordFix.key`, not by comparing raw
        // `Double` starts.
        val fixByStart = fixes.associateBy { WordFix.key(it.start) }
        return words.mapNotNull { word ->
            val fix = fixByStart[WordFix.key(word.start)] ?: return@mapNotNull word
            val text = fix.text.trimmingWhitespacesAndNewlines()
            // Returning null makes `mapNotNull` drop the word, so the result can be shorter than
            // `words`.
            if (text.isEmpty()) null
            else word.copy(text = text, confidence = null)
        }
    }

    companion object {
        const val currentVersion = 1
    }
}
