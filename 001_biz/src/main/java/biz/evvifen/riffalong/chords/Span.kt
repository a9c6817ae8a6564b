package biz.evvifen.riffalong.chords

import biz.evvifen.riffalong.core.ChordLabel

// One chord on the line: where it starts, how long it runs, and whether it continues.
internal data class Span(
    val start: Int,
    val length: Int,
    val chord: ChordLabel,
    val continuing: Boolean,
    // Horizontal room this chord gets, once known.
    var room: Float? = null,
)
