/*
 * Turns shared edits into chord fixes, word fixes and a set of changed word starts. Chord edits
 * with an end after their start become chord fixes. Every other edit is matched to the song word
 * whose start is nearest, within a tolerance. The public constructor runs the matching and passes
 * the result through the private constructor to reach the primary one.
 */
package biz.evvifen.riffalong.core

import kotlin.math.abs

/**
 * Shared edits matched against the song's words.
 *
 * A word deletion becomes an empty word fix at the nearest word's start; other word edits
 * mark the nearest word's start as changed.
 */
data class CommunityEdits(
    val chordFixes: List<ChordFix>,
    val wordFixes: List<WordFix>,
    val changedWords: Set<Double>,
) {
    constructor(
        edits: List<SharedEdit>,
        words: SongWords?,
        tolerance: Double = 0.15,
    ) : this(matching(edits, words, tolerance))

    private constructor(matched: CommunityEdits) :
        this(matched.chordFixes, matched.wordFixes, matched.changedWords)

    companion object {
        val none = CommunityEdits(emptyList(), emptyList(), emptySet())

        private fun matching(
            edits: List<SharedEdit>,
            words: SongWords?,
            tolerance: Double,
        ): CommunityEdits {
            val chords = edits
                .filter { it.kind == SharedEdit.Kind.chord && it.end > it.start }
                .mapNotNull { edit -> edit.chord?.let { ChordFix(edit.start, edit.end, it) } }
            val wording = mutableListOf<WordFix>()
            // Insertion-ordered, so several edits on one word record its start only once.
            val changed = linkedSetOf<Double>()
            for (edit in edits) {
                if (edit.kind == SharedEdit.Kind.chord) continue
                // With no words, every non-chord edit is skipped.
                val words = words?.words ?: continue
                val word = words.firstNearest(edit.start) { it.start } ?: continue
                // Ties keep the earlier word. With the default 0.15 tolerance, an edit 0.2 s from
                // the nearest start is dropped.
                if (abs(word.start - edit.start) > tolerance) continue
                if (edit.kind == SharedEdit.Kind.wordRemoved) {
                    wording.add(WordFix(start = word.start, text = ""))
                } else {
                    changed.add(word.start)
                }
            }
            return CommunityEdits(chords, wording, changed)
        }
    }
}
