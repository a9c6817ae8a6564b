package biz.evvifen.riffalong.desktop

import biz.evvifen.riffalong.tabs.PickedNote

/**
 * Snapshot of the caret: its position, the beat under it, the notes
 * around it and the tuning they are played in.
 */
data class Caret(
    val bar: Int,
    val beat: Int,
    val beats: Int,
    val string: Int,
    val strings: Int,
    val tuning: List<Int>,
    val fret: Int?,
    val pitch: Int?,
    val notes: List<BeatNote>,
    val before: List<BeatNote>,
    val after: List<BeatNote>,
    val end: Double?,
    val duration: Int,
    val dots: Int,
    val rest: Boolean,
    val techniques: Set<String>,
    val time: Double?,
    val range: Int,
    val barFill: Int
) {
    /** Open-string pitch of [string], counted from the end of [tuning]. */
    fun openPitch(string: Int): Int = tuning[strings - string]

    /**
     * With six strings, string 1 reads tuning[5], the last entry; if that holds 64, fret 3 gives
     * 67. A string outside 1..strings makes the index fail.
     */
    fun pitch(string: Int, fret: Int): Int = openPitch(string) + fret

    fun noteName(midi: Int): String = PickedNote.noteName(midi)

    data class BeatNote(val string: Int, val fret: Int, val pitch: Int)
}
