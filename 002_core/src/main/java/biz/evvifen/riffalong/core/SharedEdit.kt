package biz.evvifen.riffalong.core

import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SharedEdit(
    val kind: Kind,
    val start: Double,
    val end: Double,
    /** Chord label for [Kind.chord]; null otherwise. */
    @EncodeDefault(EncodeDefault.Mode.NEVER) val chord: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER) val players: Int? = null,
) {
    @Serializable
    enum class Kind(val rawValue: String) {
        @SerialName("chord") chord("chord"),
        @SerialName("word_removed") wordRemoved("word_removed"),
        @SerialName("word_changed") wordChanged("word_changed");

        companion object {
            /** Looks up the kind by its raw value; null when none matches. */
            operator fun invoke(rawValue: String): Kind? = entries.firstOrNull { it.rawValue == rawValue }
        }
    }

    companion object {
        /**
         * Condense editor state to compact share records: chord labels, and words reduced
         * to removed-or-changed against the detected baseline (unchanged words omitted).
         */
        fun from(
            chordFixes: List<ChordFix>,
            wordFixes: List<WordFix>,
            words: SongWords?,
        ): List<SharedEdit> {
            val out = chordFixes.map { SharedEdit(Kind.chord, it.start, it.end, chord = it.label) }
                .toMutableList()
            if (words != null) {
                // When several fixes share a key, associate keeps the last one, so later fixes
                // override earlier ones.
                val latest = wordFixes.associate { WordFix.key(it.start) to it.text.trimmingWhitespacesAndNewlines() }
                for (w in words.words) {
                    // Words without a fix are skipped, and fixes matching no word are dropped.
                    val edited = latest[WordFix.key(w.start)] ?: continue
                    if (edited == w.text) continue
                    // A fix that is empty after trimming marks removal; word records carry no
                    // text.
                    out += SharedEdit(if (edited.isEmpty()) Kind.wordRemoved else Kind.wordChanged, w.start, w.end)
                }
            }
            // Ties on start sort by raw kind value, so a chord comes before word_changed, then
            // word_removed; the output order is deterministic.
            return out.sortedWith { a, b -> if (a.start < b.start) -1 else if (b.start < a.start) 1 else a.kind.rawValue.compareTo(b.kind.rawValue) }
        }
    }
}
