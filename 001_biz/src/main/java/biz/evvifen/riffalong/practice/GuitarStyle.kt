package biz.evvifen.riffalong.practice

import biz.evvifen.riffalong.tabs.TabController

/** The guitar playing styles the guitar part is chosen between. */
enum class GuitarStyle(val raw: String) {
    Acoustic("acoustic"), Rhythm("rhythm"), Lead("lead");

    val displayName: String
        get() = when (this) { Acoustic -> "Acoustic"; Rhythm -> "Electric rhythm"; Lead -> "Electric lead" }

    /** How well `track` fits this style; 0 means it isn't a guitar track. A matching part name
     * scores highest, then the General MIDI program decides. */
    fun score(track: TabController.TrackInfo): Int {
        // A track counts as guitar with six or more tuning entries or a guitar-like name;
        // percussion never does.
        val isGuitar = track.tuning.size >= 6 ||
            "guit|gtr".toRegex(RegexOption.IGNORE_CASE).containsMatchIn(track.name)
        if (track.isPercussion || !isGuitar) return 0
        val named = { re: String -> re.toRegex(RegexOption.IGNORE_CASE).containsMatchIn(track.name) }
        // A missing program becomes -1, which none of the program ranges below match.
        val program = track.program ?: -1
        val acoustic = named("acoustic|nylon|steel|classical") || program in 24..25
        val electric = named("electric|dist|overdrive|clean") || program in 26..31
        // Every branch returns at least 1, so any guitar track outranks a non-guitar one.
        return when (this) {
            Acoustic -> when {
                acoustic -> 4
                electric -> 1
                else -> 2
            }
            Rhythm -> when {
                named("rhythm|chord") -> 5
                named("lead|solo") || acoustic -> 1
                electric -> 3
                else -> 2
            }
            Lead -> when {
                named("lead|solo") -> 5
                named("rhythm|chord") || acoustic -> 1
                // Reached only when the name says neither lead nor rhythm and the track isn't
                // acoustic.
                program in 29..30 -> 3
                else -> 2
            }
        }
    }

    companion object {
        const val KEY = "player.guitarStyle"
        /**
         * Null or an unknown string gives null.
         */
        fun from(raw: String?): GuitarStyle? = entries.firstOrNull { it.raw == raw }
    }
}
