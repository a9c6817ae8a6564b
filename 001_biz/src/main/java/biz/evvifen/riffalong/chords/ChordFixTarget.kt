package biz.evvifen.riffalong.chords

import biz.evvifen.riffalong.core.ChordLabel
import biz.evvifen.riffalong.core.Key

/**
 * A detected chord the user is checking/fixing: its time span, the detected
 * chord, and the session key it's being fixed in.
 */
data class ChordFixTarget(
    val start: Double,
    val end: Double,
    val detected: ChordLabel,
    val key: Key,
)
