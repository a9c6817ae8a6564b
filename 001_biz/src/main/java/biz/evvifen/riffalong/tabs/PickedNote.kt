package biz.evvifen.riffalong.tabs

/** A selected note in the tab. */
data class PickedNote(
    val string: Int,   // 1 = highest
    val fret: Int,
    val pitch: Int,    // MIDI note number
    val tuning: List<Int>,
    val bar: Int,
    val tabTime: Double?,
    val otherStrings: List<Int>,
) {
    /** Guitar string: 1 = the lowest string. */
    val guitarString: Int
        get() = tuning.size - string + 1
    val name: String
        get() = noteName(pitch)

    /** True when the note can move [direction] strings away at the same pitch, on a free string and fret 0..24. */
    fun canMove(direction: Int): Boolean {
        val target = string + direction
        // The target must be a real string and not already sounding in the chord.
        if (target !in 1..tuning.size || target in otherStrings) return false
        // Tuning is read in reverse string order. The fret is the pitch minus the open-string
        // pitch.
        return pitch - tuning[tuning.size - target] in 0..<25
    }

    companion object {
        fun noteName(midi: Int): String {
            val names = listOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")
            // The octave starts at -1 at MIDI 0, e.g. 60 gives "C4" and 61 gives "C♯4".
            return names[midi.mod(12)] + (Math.floorDiv(midi, 12) - 1)
        }
    }
}
